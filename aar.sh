#!/bin/sh
# Unpacks the aar dependencies into target/classes (test-only ones into target/test-classes) and
# compiles the resources with aapt into R.java and a resource apk.
set -e
mkdir -p target/aar target/classes target/test-classes/com/android/tools target/generated-sources/r
res=""; pkgs=""
for a in target/aar-test-deps/*.aar; do
  d=target/aar/$(basename "$a" .aar)
  mkdir -p "$d"; unzip -qo "$a" -d "$d"
  if [ -f "target/aar-deps/$(basename "$a")" ]; then out=target/classes; else out=target/test-classes; fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*' 2>/dev/null
  [ $out = target/classes ] || continue
  # styles built on AppCompat (absent from the resources, and unused by the app) are left out
  [ -d "$d/res" ] && grep -rl "Theme.AppCompat" "$d/res" | xargs -r rm -f && res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_ --extra-packages "com.melvilor.basemodel${pkgs}"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" > target/test-classes/com/android/tools/test_config.properties

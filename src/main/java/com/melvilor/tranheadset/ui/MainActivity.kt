/*
 * Hosts the main screen: a frame that swaps between a list fragment and a settings fragment
 * through two bottom toggles, plus an add button that opens NewConversationAct. On every resume on
 * Android M and above it checks a fixed permission set. If any permission is missing, a
 * non-cancelable dialog leads to the system request, and the result either sends the user to the
 * app's settings page or closes the activity. Only when nothing is missing is the first-launch
 * flag read, which opens AutoSetDialog. A scanned or typed "x/y" pair comes back through
 * onActivityResult with request code 1, is stored under auto_1 and auto_2, and then toBT opens the
 * conversation screen and Bluetooth settings.
 */
package com.melvilor.tranheadset.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.annotation.RequiresApi
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.melvilor.basemodel.dialog.AutoSetDialog
import com.melvilor.basemodel.dialog.CommDialog
import com.melvilor.basemodel.ui.BaseAct
import com.melvilor.tranheadset.BaseApplication
import com.melvilor.tranheadset.R
import com.melvilor.tranheadset.ui.frag.MainListFrag
import com.melvilor.tranheadset.ui.frag.MainSetFragment
import com.tencent.bugly.beta.Beta
import kotlinx.android.synthetic.main.act_main.*

class MainActivity : BaseAct() {


    /*切换到列表页面*/
    val MainListPage: Int = 0
    /*切换到设置界面*/
    val MainSetPage: Int = 1

    /*设置界面*/
    val mFragmentSet by lazy { MainSetFragment() }
    /*列表界面*/
    val mFragmentList by lazy { MainListFrag() }

    override fun setLayoutRes() = R.layout.act_main

    // The same array is checked in onResume and passed to requestPermissions, so an entry added
    // here is both checked and requested.
    private val permissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    )

    override fun initBeforeLayout() {
        Beta.checkUpgrade(false, true)
        // switchLayout sets the checked state and text colors of both toggles for the list tab,
        // not just the frame content.
        switchLayout(MainListPage)
        supportFragmentManager.beginTransaction().
                replace(R.id.mFrameContent, mFragmentList).commit();

        mIvAdd.setOnClickListener {
            startActivity(Intent(this, NewConversationAct::class.java))
        }

        // Returning true consumes the long press, so the click listener does not start
        // NewConversationAct a second time. The "log" flag is set only in debug builds.
        mIvAdd.setOnLongClickListener {
            startActivity(Intent(this, NewConversationAct::class.java))
            if (BaseApplication.isDebugVersion) {
                ToastUtils.showShort("LOG")
                SPUtils.getInstance().put("log", true)
            }

            true
        }

        mBoxList.setOnClickListener {
            switchLayout(MainListPage)
        }

        mBoxSet.setOnClickListener {
            switchLayout(MainSetPage)
        }
    }


    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var isHavePermission = true

            // The first missing permission ends the loop, so one denied entry is enough to show
            // the request dialog.
            for (permisson in permissions) {
                if (ContextCompat.checkSelfPermission(this, permisson) != PackageManager.PERMISSION_GRANTED) {
                    isHavePermission = false
                    break
                }
            }

            if (isHavePermission == false) {
                showDialogTipUserRequestPermission()
                // Returning early means the first-launch dialog waits for a later resume in which
                // every permission is granted.
                return
            }
        }

        if (true == SPUtils.getInstance().getBoolean("frist", true)) {
            // The flag is cleared before the dialog is shown, so the dialog appears at most once
            // per stored preferences, even if the user leaves it without entering anything.
            SPUtils.getInstance().put("frist", false)
            showAutoDialog()
        }
    }


    // Each branch unchecks one toggle and grays its text, checks the other in the main color, and
    // replaces the frame with the matching fragment. The lazy properties make every switch reuse
    // the same fragment instance. A page value other than 0 or 1 changes nothing.
    fun switchLayout(page: Int) {

        if (page == MainListPage) {
            mBoxSet.isChecked = false
            mBoxSet.setTextColor(resources.getColor(R.color.text_color_gray))
            mBoxList.isChecked = true
            mBoxList.setTextColor(resources.getColor(R.color.main_color))
            supportFragmentManager.beginTransaction().
                    replace(R.id.mFrameContent, mFragmentList).commit();
        } else if (page == MainSetPage) {
            mBoxList.isChecked = false
            mBoxList.setTextColor(resources.getColor(R.color.text_color_gray))
            mBoxSet.isChecked = true
            mBoxSet.setTextColor(resources.getColor(R.color.main_color))
            supportFragmentManager.beginTransaction().
                    replace(R.id.mFrameContent, mFragmentSet).commit();
        }
    }

    private fun showDialogTipUserRequestPermission() {
        var dialog = CommDialog.newInstance(this)!!.setTitle("权限申请")!!
                .setContent("请求蓝牙、摄像机和录音权限")!!.
                        setClickListen(object : CommDialog.setOnSelDialog {
                            override fun sureClicks() {
                                startRequestPermission()
                            }
                        })!!.setBackListen(object : CommDialog.EventBack {
                    override fun back() {
                        finish()
                    }
                })!!
        // Since the dialog cannot be cancelled, the user must either confirm, which starts the
        // system request, or go back, which closes the activity.
        dialog.setCancelable(false)
        dialog.show()
    }


    private fun startRequestPermission() {

        // The request code 321 must match the value tested in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissions, 321)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {// 321: 这个值是要跟请求权限时候传递的值是一样的
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 321 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var hasAllGranted = false
            // Each result overwrites the flag and a denial stops the loop. For example, [GRANTED,
            // DENIED] sets it true, then false, and breaks, so the denial branch runs.
            for (grantResult in grantResults) {
                hasAllGranted = grantResult == PackageManager.PERMISSION_GRANTED
                if (hasAllGranted == false) {
                    break
                }
            }
            if (hasAllGranted == false) { // 3、弹框提示用户授权(有权限没有通过，需要引导用户到设置中去进行授权)
                // shouldShowRequestPermissionRationale returns false once the user has chosen
                // "don't ask again", so one such denied permission sends the user to the app
                // settings page. Otherwise the activity closes and the request comes back on the
                // next launch.
                var isNeverAsked = false
                for ((i, permission) in permissions.withIndex()) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED && this.shouldShowRequestPermissionRationale(permission) == false) {
                        isNeverAsked = true
                        break
                    }
                }

                if (isNeverAsked == true) {
                    showDialogTipUserGoToAppSettting()
                } else {
                    finish()
                }
            }
        }

    }

    override fun onBackPressed() {
        // time starts at 0, so the first press always shows the toast. A second press within 2000
        // ms ends the whole process. A press after 2500 ms shows the toast again and restarts the
        // window.
        if (System.currentTimeMillis() - time > 2000) {
            ToastUtils.showShort("再按一次退出应用")
            time = System.currentTimeMillis();
        } else {
            System.exit(0);
        }
    }

    // Timestamp of the last back press that showed the exit toast.
    var time = 0L
    // Built like the permission request dialog. Confirming opens this app's details page, and
    // going back closes the activity. Returning from settings triggers onResume, which checks the
    // permissions again.
    private fun showDialogTipUserGoToAppSettting() {
        val dialog = CommDialog.newInstance(this)!!.setTitle("权限开启失败")!!
                .setContent("跳转到设置界面开启权限")!!.
                        setClickListen(object : CommDialog.setOnSelDialog {
                            override fun sureClicks() {
                                goToAppSetting()
                            }
                        })!!.setBackListen(object : CommDialog.EventBack {
                    override fun back() {
                        finish()
                    }
                })!!
        dialog.setCancelable(false)
        dialog.show()
    }

    private fun goToAppSetting() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // The "package" scheme with this app's package name selects this app's page in system
        // settings.
        val uri = Uri.fromParts("package", getPackageName(), null)
        intent.data = uri
        startActivity(intent)
    }

    // Kept so that onActivityResult can dismiss the setup dialog once a valid pair is saved. It
    // stays null until showAutoDialog runs.
    var dialog: AutoSetDialog? = null
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 1 with a "codedContent" extra is handled. showAutoDialog sends typed
        // text through this same path.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null) {
                val content = data!!.getStringExtra("codedContent")
                if (false == TextUtils.isEmpty(content) && content.contains("/")) {

                    // Splits the scanned text at the first "/": "ab/cd" stores auto_1 = "ab" and
                    // auto_2 = "cd". Content with no "/" is ignored.
                    val pos = content.indexOf("/")
                    val auto1 = content.substring(0, pos)
                    val auto2 = content.substring(content.indexOf("/") + 1)
                    SPUtils.getInstance().put("auto_1", auto1)
                    SPUtils.getInstance().put("auto_2", auto2)
                    // The dialog is null when a result arrives before showAutoDialog has run in
                    // this activity instance.
                    if (null != dialog) {
                        dialog!!.dismiss()
                    }
                    toBT()
                }
            }
        }
    }

    // Prefills the dialog with the stored pair joined by "/", or with empty text when auto_1 is
    // empty. For example, stored "ab" and "cd" display as "ab/cd".
    fun showAutoDialog() {

        val auto1 = SPUtils.getInstance().getString("auto_1")
        val auto2 = SPUtils.getInstance().getString("auto_2")
        dialog = AutoSetDialog.newInstance(this)!!.setClickListen(object : AutoSetDialog.setOnSelDialog {
            override fun sureClicks() {
                // A typed "left/right" pair is saved as a scanned one is.
                val typed = dialog!!.mTvContent2!!.text.toString()
                // Text without "/" is dropped here with no message, and nothing is stored.
                if (typed.contains("/")) onActivityResult(1, RESULT_OK, Intent().putExtra("codedContent", typed))
            }

            override fun cancelClicks() {

            }
        })!!.setContent(if (TextUtils.isEmpty(auto1)) "" else auto1 + "/" + auto2)!!.showDialog()
    }

    // The conversation screen starts first and Bluetooth settings open on top of it, so going back
    // after pairing lands on the conversation screen. The long toast tells the user which headset
    // to select for pairing.
    fun toBT() {
        startActivity(Intent(this, NewConversationAct::class.java))
        startActivity(Intent("android.settings.BLUETOOTH_SETTINGS"))
        ToastUtils.showLong("选中NewTranx耳机配对连接")
    }

}

@file:JvmName("LanguesFactoryKt")

package com.melvilor.tranheadset.bean.langues

// 简体中文
val languesCN = "cn"
// 英文
val languesEN = "en"
// 日本語
val languesJP = "jp"
// 德语
val languesDE = "de"
// 法语
val languesFR = "fr"
// 俄语
val languesRU = "ru"
// 阿拉伯语
val languesAR = "ar"
// 意大利语
val languesIT = "it"
// 葡萄牙语
val languesPT = "pt"
// 西班牙语
val languesES = "es"

@file:JvmName("LanguesFactoryKt")

package com.melvilor.tranheadset.bean.langues

// 简体中文
val LanguesCN = "cn"
// 英文
val LanguesEN = "en"
// 日本語
val LanguesJP = "jp"
// 德语
val LanguesDE = "de"
// 法语
val LanguesFR = "fr"
// 俄语
val LanguesRU = "ru"
// 阿拉伯语
val LanguesAR = "ar"
// 意大利语
val LanguesIT = "it"
// 葡萄牙语
val LanguesPT = "pt"
// 西班牙语
val LanguesES = "es"

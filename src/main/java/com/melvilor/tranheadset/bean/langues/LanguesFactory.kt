/*
 * Builds one LanguesBean per supported language from string resources and keeps them in mutable
 * companion fields. init must run with a Context before all or getRes is used, because both
 * dereference nullable state with !! and throw NullPointerException otherwise. all then gathers
 * the ten beans in its own fixed order, which differs from the order init creates them.
 */
package com.melvilor.tranheadset.bean.langues

import android.content.Context
import com.melvilor.tranheadset.R

class LanguesFactory {
    companion object {
        /**
         * Set by init and read only through getRes.
         */
        var context: Context? = null
        var CN: LanguesBean? = null
        var EN: LanguesBean? = null
        var JP: LanguesBean? = null
        var DE: LanguesBean? = null
        var FR: LanguesBean? = null
        var RU: LanguesBean? = null
        var AR: LanguesBean? = null
        var IT: LanguesBean? = null
        var PT: LanguesBean? = null
        var ES: LanguesBean? = null

        /**
         * Each bean takes a name resource, the matching code constant below, and a description
         * resource; calling init again replaces all ten beans.
         */
        fun init (context: Context){
            this.context = context
            CN = LanguesBean(getRes(R.string.langues_cn), languesCN,getRes(R.string.langues_cn_des));
            EN = LanguesBean(getRes(R.string.langues_en), languesEN,getRes(R.string.langues_en_des));
            JP = LanguesBean(getRes(R.string.langues_jp), languesJP,getRes(R.string.langues_jp_des));
            DE = LanguesBean(getRes(R.string.langues_de), languesDE,getRes(R.string.langues_de_des));
            FR = LanguesBean(getRes(R.string.langues_fr), languesFR,getRes(R.string.langues_fr_des));
            RU = LanguesBean(getRes(R.string.langues_ru), languesRU,getRes(R.string.langues_ru_des));
            AR = LanguesBean(getRes(R.string.langues_ar), languesAR,getRes(R.string.langues_ar_des));
            IT = LanguesBean(getRes(R.string.langues_it), languesIT,getRes(R.string.langues_it_des));
            PT = LanguesBean(getRes(R.string.langues_pt), languesPT,getRes(R.string.langues_pt_des));
            ES = LanguesBean(getRes(R.string.langues_es), languesES,getRes(R.string.langues_es_des));
        }

        /**
         * Builds a new ArrayList on each access, so callers can change the list without affecting
         * the fields.
         */
        val all: java.util.ArrayList<LanguesBean>
            get() {
                var list = ArrayList<LanguesBean>()
                list.add(CN!!)
                list.add(EN!!)
                list.add(RU!!)
                list.add(ES!!)
                list.add(AR!!)
                list.add(FR!!)
                list.add(DE!!)
                list.add(JP!!)
                list.add(PT!!)
                list.add(IT!!)
                return list
            }

        /**
         * Resolves a resource id against the stored context; throws if init has not run.
         */
        private fun getRes(res: Int): String {
            return context!!.resources.getString(res)
        }
    }

}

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

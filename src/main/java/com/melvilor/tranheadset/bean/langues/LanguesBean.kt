/*
 * Describes one language by display name, code and description, and derives service keys and an
 * icon once initSet pairs it with a target. initSet copies the target's langues into trans. It
 * then fills key_recog and iconRes from this bean's own langues, and key_trans and key_voice from
 * trans. Unmatched codes fall back to Chinese keys and an icon of 0. getList returns the language
 * list without the entry whose name matches this bean's name.
 */
package com.melvilor.tranheadset.bean.langues

import android.content.Context
import com.melvilor.tranheadset.R
import java.io.Serializable
import java.util.ArrayList

/**
 * Serializable, so a bean can travel inside an Intent or Bundle; recog gets its value from langues
 * only at construction, and initSet leaves it unchanged.
 */
class LanguesBean(var name: String, var langues: String, var des: String) : Serializable {

    /**
     * 识别语种
     */
    var recog: String = langues
    /**
     * 翻译语种
     */
    var trans: String = ""

    /**
     * Recognition locale for langues, such as "en-US"; it stays empty until initSet runs.
     */
    var key_recog: String = ""

    /**
     * Short translation code for trans, such as "fra" when trans equals languesFR; it stays empty
     * until initSet runs.
     */
    var key_trans: String = ""

    /**
     * Speech locale for trans; it stays empty until initSet runs.
     */
    var key_voice : String = ""

    /**
     * icon
     */
    var iconRes : Int = 0

    /**
     * trans is assigned first because initTrans and initVoice read it. Example: langues =
     * languesEN and bean.langues = languesFR give key_recog "en-US", key_trans "fra" and key_voice
     * "fr-FR".
     */
    fun initSet(bean: LanguesBean){
        trans = bean.langues
        initRecog()
        initTrans()
        initVoice()
        initIcon()
    }

    /**
     * 识别语种解析字段
     */
    private fun initRecog(){
        // A code matching none of the ten branches falls back to "zh-CN", so the source language
        // is then recognised as Chinese.
        key_recog = if (langues == languesCN){
            "zh-CN"
        }else if (langues == languesEN){
            "en-US"
        }else if (langues == languesJP){
            "ja-JP"
        }else if (langues == languesFR){
            "fr-FR"
        }else if (langues == languesRU){
            "ru-RU"
        }else if (langues == languesDE){
            "de-DE"
        }else if (langues == languesAR){
            "ar-EG"
        }else if (langues == languesIT){
            "it-IT"
        }else if (langues == languesPT){
            "pt-BR"
        }else if (langues == languesES){
            "es-ES"
        }else{
            "zh-CN"
        }
    }

    /**
     * 翻译语种解析字段
     */
    private fun initTrans(){
        // Reads trans, not langues; an unmatched trans yields "zh".
        key_trans = if (trans == languesCN){
            "zh"
        }else if (trans == languesEN){
            "en"
        }else if (trans == languesJP){
            "jp"
        }else if (trans == languesFR){
            "fra"
        }else if (trans == languesRU){
            "ru"
        }else if (trans == languesDE){
            "de"
        }else if (trans == languesAR){
            "ara"
        }else if (trans == languesPT){
            "pt"
        }else if (trans == languesES){
            "spa"
        }else if (trans == languesIT){
            "it"
        }else{
            "zh"
        }
    }

    /**
     * 翻译语音解析字段
     */
    private fun initVoice(){
        // Same ten branches as initRecog, but keyed on trans, giving the locale for speaking the
        // translated text; unmatched values give "zh-CN".
        key_voice = if (trans == languesCN){
            "zh-CN"
        }else if (trans == languesEN){
            "en-US"
        }else if (trans == languesJP){
            "ja-JP"
        }else if (trans == languesFR){
            "fr-FR"
        }else if (trans == languesRU){
            "ru-RU"
        }else if (trans == languesDE){
            "de-DE"
        }else if (trans == languesAR){
            "ar-EG"
        }else if (trans == languesIT){
            "it-IT"
        }else if (trans == languesPT){
            "pt-BR"
        }else if (trans == languesES){
            "es-ES"
        }else{
            "zh-CN"
        }
    }

    private fun initIcon(){
         // An unmatched code leaves 0 here, which no generated Android drawable id uses.
         iconRes = if (langues == languesCN){
             R.drawable.language_chinese_icon
        }else if (langues == languesEN){
            R.drawable.language_english_icon
        }else if (langues == languesJP){
            R.drawable.language_japanese_icon
        }else if (langues == languesFR){
            R.drawable.language_italian_fr_icon
        }else if (langues == languesRU){
            R.drawable.language_russian_icon
        }else if (langues == languesDE){
            R.drawable.language_de_icon
        }else if (langues == languesAR){
            R.drawable.language_arabic_icon
        }else if (langues == languesIT){
            R.drawable.language_italian_icon
        }else if (langues == languesPT){
            R.drawable.language_portuguese_icon
        }else if (langues == languesES){
            R.drawable.language_spanish_icon
        }else{
            0
        }
    }

    /**
     * Picks the entry to drop by comparing name with localized strings from context, so name must
     * hold the current locale's display text. With no match, the list is returned with nothing
     * removed. The chosen LanguesFactory entry must be non-null, or !! throws a
     * NullPointerException.
     */
    fun getList(context: Context): ArrayList<LanguesBean> {
        var list = LanguesFactory.all

        if (name == context.resources.getString(R.string.langues_cn)){
            list.remove(LanguesFactory.CN!!)
        }else if (name == context.resources.getString(R.string.langues_en)){
            list.remove(LanguesFactory.EN!!)
        }else if (name == context.resources.getString(R.string.langues_de)){
            list.remove(LanguesFactory.DE!!)
        }else if (name == context.resources.getString(R.string.langues_ru)){
            list.remove(LanguesFactory.RU!!)
        }else if (name == context.resources.getString(R.string.langues_jp)){
            list.remove(LanguesFactory.JP!!)
        }else if (name == context.resources.getString(R.string.langues_fr)){
            list.remove(LanguesFactory.FR!!)
        }else if (name == context.resources.getString(R.string.langues_ar)){
            list.remove(LanguesFactory.AR!!)
        }else if (name == context.resources.getString(R.string.langues_pt)){
            list.remove(LanguesFactory.PT!!)
        }else if (name == context.resources.getString(R.string.langues_es)){
            list.remove(LanguesFactory.ES!!)
        }else if (name == context.resources.getString(R.string.langues_it)){
            list.remove(LanguesFactory.IT!!)
        }
        return list
    }
}

/*
 * Runs a settings screen: initConfig wires each row to an action and shows the app's version name.
 * The actions open the setup screen, reset stored flags, files and the database and then post a
 * ClearCache event, open the store page, open a web page, ask Bugly's Beta module for an upgrade,
 * or share a message with the app icon. Long-pressing mLLUpdate7 and then mLLUp1 stores the "test"
 * preference as true. onResume clears tag2, so both long-presses must happen while the fragment
 * stays resumed. The companion helpers write a drawable to a PNG file and build the share intent.
 */
package com.melvilor.tranheadset.ui.frag

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.support.v4.content.FileProvider
import android.view.View

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.melvilor.basemodel.ui.BaseFrag
import com.melvilor.tranheadset.BaseApplication
import com.melvilor.tranheadset.R
import com.melvilor.tranheadset.bean.ClearCache
import com.melvilor.tranheadset.greendao.GreenDaoManager
import com.melvilor.tranheadset.ui.MainActivity
import com.melvilor.tranheadset.ui.SetUpAct
import com.melvilor.tranheadset.ui.WebViewAct
import com.tencent.bugly.beta.Beta

import java.io.File
import java.io.FileOutputStream

import kotlinx.android.synthetic.main.frag_main_set.*
import org.greenrobot.eventbus.EventBus

class MainSetFragment : BaseFrag() {

    override fun initLayoutRes(): Int = R.layout.frag_main_set

    override fun initConfig() {

        // Returning true consumes the long-press, so this row's click handler, which runs
        // checkUpdate, does not also fire.
        mLLUpdate7.setOnLongClickListener {
            tag2 = true
            return@setOnLongClickListener true
        }

        mLLUp1.setOnLongClickListener {
            // This only acts after mLLUpdate7's long-press set tag2 in the same resumed session;
            // clearCache later puts "test" back to false.
            if (tag2) {
                SPUtils.getInstance().put("test", true)
                ToastUtils.showShort("进入Bebug模式")
            }
            return@setOnLongClickListener true
        }

        // A short click on this row opens SetUpAct, apart from the long-press path above.
        mLLUp1.setOnClickListener { v: View? ->
            upload()
        }

        mTvTran2.setOnClickListener {
            changeLanguage()
        }

        mLLClear3.setOnClickListener {
            clearCache()
        }

        mTvStar4.setOnClickListener {
            giveGood()
        }

        mLLAbout5.setOnClickListener {
            aboutUs()
        }

        mLLShare6.setOnClickListener {
            shareApp()
        }

        // The host must be a MainActivity, or the cast throws ClassCastException.
        mLLAuto.setOnClickListener {
            (activity as MainActivity).showAutoDialog()
        }

        mLLUpdate7.setOnClickListener {
            checkUpdate()
        }

        mTvVersion.text = AppUtils.getAppVersionName()
    }


    private fun checkUpdate() {
        Beta.checkUpgrade(true, false)
    }

    /**
     * Set by the long-press on mLLUpdate7 and cleared in onResume; read only by mLLUp1's
     * long-press.
     */
    var tag2 = false

    override fun onResume() {
        super.onResume()
        // Any return to this screen means the two long-presses must be done again.
        tag2 = false
    }

    fun changeLanguage() {

    }

    fun upload() {
        startActivity(Intent(activity, SetUpAct::class.java))
    }

    /**
     * Flags, files and database are cleared before ClearCache is posted, so subscribers act on
     * state that is already reset.
     */
    fun clearCache() {
        SPUtils.getInstance().put("auto", false)
        SPUtils.getInstance().put("log", false)
        SPUtils.getInstance().put("test", false)
        FileUtils.deleteAllInDir(BaseApplication.getFileDir())
        GreenDaoManager.clearAll(mActivity)
        ToastUtils.showShort("已清除")
        EventBus.getDefault().post(ClearCache())
    }

    fun giveGood() {
        try {
            // If no app handles the market scheme, startActivity throws and the catch shows a
            // toast; a detached fragment's activity!! throws an exception that the same catch
            // handles.
            val uri = Uri.parse("market://details?id=" + activity!!.packageName)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity!!.startActivity(intent)
        } catch (e: Exception) {
            ToastUtils.showShort("您的手机还没有安装任何安装安装应用市场")
        }
    }

    fun aboutUs() {
        WebViewAct.startWeb(activity, "关于我们", "http://app.speech.example/aboutUs.html", 1)
    }

    fun shareApp() {
        // The icon file from drawableToFile makes this an image share; the same text is used as
        // the chooser title and the message body.
        shareMsg(activity, "示例耳机 来自 示例团队", "", "示例耳机 来自 示例团队", drawableToFile(activity!!, R.mipmap.ic_launcher_round, "shareImg.png"))
    }


    companion object {
        /***
         * 分享少图片和文字信息
         * @param context
         * @param activityTitle
         * @param msgTitle
         * @param msgText
         * @param file
         */
        fun shareMsg(context: Activity?, activityTitle: String, msgTitle: String, msgText: String, file: File?) {
            // A null file gives a plain-text share; an existing regular file is attached as a
            // content URI from FileProvider under the authority packageName plus ".provider",
            // which has to match a declared provider.
            val intent = Intent(Intent.ACTION_SEND)
            if (null == file) {
                intent.type = "text/plain"
            } else if (file.exists() && file.isFile) {
                intent.type = "image/*"
                val context1 = context!!
                val applicationContext = context1.applicationContext
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context1, applicationContext.packageName + ".provider", file))
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle)
            intent.putExtra(Intent.EXTRA_TEXT, msgText)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context!!.startActivity(Intent.createChooser(intent, activityTitle))
        }


        /**
         * Decodes the resource and writes it as a PNG under a folder at the external storage root,
         * then returns the File.
         */
        fun drawableToFile(mContext: Context, drawableId: Int, fileName: String): File {
            val bitmap: Bitmap? = BitmapFactory.decodeResource(mContext.resources, drawableId)
            //本地不存在时生成本地文件
            val f = Environment.getExternalStorageDirectory()
            val sDirStr = f.absolutePath + File.separator + "/demoapp"
            //region 存图片的文件夹路径
            val sDir = File(sDirStr)
            if (!sDir.exists()) {
                sDir.mkdirs()
            }
            val path = "$sDirStr${File.separator}$fileName"
            val imgFile = File(path)
            // An existing file is returned without decoding again, so a changed drawable is not
            // rewritten under the same name.
            if (imgFile.exists()) {
                return imgFile
            }
            //endregion
            try {
                imgFile.createNewFile()
                // PNG ignores the quality value of 20; if decoding gave null, an empty file is
                // left and still returned. The stream is closed even when writing throws.
                FileOutputStream(path).use { fos ->
                    bitmap?.compress(Bitmap.CompressFormat.PNG, 20, fos)
                    fos.flush()
                }
            } catch (e: Exception) {
                // Errors are only printed; the File is returned anyway, even if it was never
                // written.
                e.printStackTrace()
            }
            return imgFile
        }
    }
}

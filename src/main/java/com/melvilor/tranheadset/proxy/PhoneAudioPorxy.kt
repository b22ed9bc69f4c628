/*
 * Captures microphone audio as 16 kHz mono 16-bit PCM and hands each block to listeners, and plays
 * PCM blocks through a streaming AudioTrack. The AudioRecord and its read buffer live in the
 * companion object, so every instance shares them. startRecord runs the read loop on an io thread
 * until stopRecord clears the flag. Playback appends blocks to que. A caller that finds que empty
 * opens the track, drains the queue and then stops the track.
 */
package com.melvilor.tranheadset.proxy

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder

import com.melvilor.basemodel.utils.LOG
import com.melvilor.tranheadset.weigth.ValueUtils

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

public class PhoneAudioPorxy {
    companion object {
        val frequency = 16000
        val channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO
        val audioEncoding = AudioFormat.ENCODING_PCM_16BIT
        /**
         * Counted in samples: 320 samples at 16000 Hz is 20 ms, or 640 bytes.
         */
        val bufferSize = 320
        /**
         * The buffer is the larger of the platform minimum and 640 bytes (320 samples times 2
         * bytes each). It is created the first time the companion object is used.
         */
        val audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                frequency,
                channelConfiguration,
                audioEncoding,
                AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding).coerceAtLeast(bufferSize * 2)
        )
        /**
         * This buffer is reused on every read, so eventShort receives an array that the next read
         * overwrites. A listener that keeps the data must copy it.
         */
        val buffer = ShortArray(bufferSize)
    }


    public interface onPhoneAudioEventShort {
        fun getAudioData(data: ShortArray)
    }

    public interface onPhoneAudioEvent {
        fun getAudioData(data: ByteArray)
    }

    var event: onPhoneAudioEvent? = null
    var eventShort:onPhoneAudioEventShort?=null

    @Volatile
    private var isRecording = false
    fun stopRecord() {
        isRecording = false
    }

    fun startRecord(context: Context? = null) {

        // The read loop runs on an io thread and blocks until stopRecord() clears the flag, which
        // is set here first so that an early stopRecord() is not overwritten.
        // Listeners are called on that thread, not the main thread.
        isRecording = true
        Observable.create(ObservableOnSubscribe<String> {
            audioRecord.startRecording()
            while (isRecording) {
                val bufferReadResult = audioRecord.read(buffer, 0, bufferSize)
                // Negative read results are error codes and are skipped while the loop continues.
                // The whole 320-sample buffer is passed on even when fewer samples were read.
                if (bufferReadResult >= 0) {
                    try {
                        event?.getAudioData(ValueUtils.toByteArray(buffer))
                        eventShort?.getAudioData(buffer)
                    } catch (e:Exception) {
                        LOG.e(LOG.TAG_Error, "编码错误" + e.message)
                        // An exception in a listener stops the recorder and ends the loop.
                        try {
                            audioRecord.stop()
                        }catch (e1:Exception) {

                        }
                        isRecording = false
                    }
                }
            }
            // Runs on a normal stop and also after a listener error has already stopped the
            // recorder.
            audioRecord.stop()
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<String> {
                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onNext(t: String) {

                    }

                    override fun onError(e: Throwable) {
                    }

                })

    }


    public var audioTrack: AudioTrack
    /**
     * Holds the blocks waiting to be played, shared by both startPlay overloads.
     */
    var que = ArrayList<ByteArray>()

    init {
        var streamType = AudioManager.STREAM_MUSIC // 音频流类型
        var sampleRateInHz = 16000 // 指定采样率
        var channelConfig = AudioFormat.CHANNEL_OUT_MONO // 指定声道
        var audioFormat = AudioFormat.ENCODING_PCM_16BIT // 指定音频量化位数
        // 640 bytes is 320 samples, the same 20 ms size as one recorded block.
        var bufferSizeInBytes = 640 // 指定缓冲区大小
        var mode = AudioTrack.MODE_STREAM // 指定流的模式
        audioTrack = AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
    }

    @Synchronized
    fun startPlay(datas: ArrayList<ByteArray>) {
        // Calls from several threads play one after another, so one drain never stops another.
        val  canPlay=que.size==0
        que.addAll(datas)
        if (canPlay) {
            playOpen()
            // In stream mode each write blocks until its data is queued, so the drain lasts about
            // as long as the audio it plays.
            while (que.size != 0) {
                val data = que.removeAt(0)
                playVideo(data)
            }
            stop()
        }
    }


    /**
     * Works the same way as the list version, for a single block.
     */
    @Synchronized
    fun startPlay(data: ByteArray) {
        val  canPlay=que.size==0
        que.add(data)
        if (canPlay) {
            playOpen()
            while (que.size != 0) {
                val data = que.removeAt(0)
                playVideo(data)
            }
            stop()
        }
    }


    private fun playOpen(){
        audioTrack.play()
    }
    private fun stop() {
        audioTrack.stop()
    }

    /**
     * Writes 16-bit samples directly. The startPlay drain does not use this overload.
     */
    @Synchronized
    public fun playVideo(decodeData: ShortArray) {
        audioTrack.write(decodeData, 0, decodeData.size); // 往track中写buffer
    }

    @Synchronized
    public fun playVideo(decodeData: ByteArray) {
        audioTrack.write(decodeData, 0, decodeData.size); // 往track中写buffer
    }

    /**
     * Has the same effect as setting event directly.
     */
    fun setPhoneAudioEvent(event: PhoneAudioPorxy.onPhoneAudioEvent) {
        this.event = event
    }

    fun setPhoneAudioEventShort(eventShort: onPhoneAudioEventShort) {
        this.eventShort = eventShort
    }
}

/*
 * Blinks the camera flash on a background thread: start() runs run(), which hands control to the
 * subclass's flashes(), and flash() performs one on/off cycle on whatever thread calls it. The on
 * and off durations, in milliseconds, are fixed at construction, either passed in or read from the
 * default SharedPreferences. Below Android M a cycle opens the legacy Camera and switches torch
 * mode through an off-screen preview. From M on it toggles torch mode through CameraManager on the
 * first camera id, and on the second id too when the front flash is enabled and recorded as
 * present.
 */
package com.jalnevex.flashoncall.flashers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.jalnevex.flashoncall.Utils;

public abstract class Flasher extends Thread {
    private static final String TAG = "Flasher";
    /**
     * Package-private so code in this package can read it; the third constructor replaces the
     * initial 3 with the stored count (1 when the key is missing), while the second constructor
     * keeps 3.
     */
    int numberOfFlashes = 3;
    /**
     * Milliseconds passed to Thread.sleep while the torch is on; offDuration is the pause after it
     * is switched off.
     */
    private int onDuration;
    private int offDuration;
    private Context context;

    Flasher(int onDuration, int offDuration, Context context) {
        this.onDuration = onDuration;
        this.offDuration = offDuration;
        this.context = context;
        numberOfFlashes = 3;
    }

    Flasher(String onDurationPreferenceKey, String offDurationPreferenceKey, Context context) {
        this.context =context;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A key that was never saved yields Utils.DEFAULT_DELAY_VALUE, so a Flasher is usable
        // before any settings have been stored.
        onDuration = sp.getInt(onDurationPreferenceKey, Utils.DEFAULT_DELAY_VALUE);
        offDuration = sp.getInt(offDurationPreferenceKey, Utils.DEFAULT_DELAY_VALUE);
    }

    Flasher(String onDurationPreferenceKey, String offDurationPreferenceKey, String numberOfFlashesPreferenceKey,Context context){
        this.context =context;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        onDuration = sp.getInt(onDurationPreferenceKey, Utils.DEFAULT_DELAY_VALUE);
        offDuration = sp.getInt(offDurationPreferenceKey, Utils.DEFAULT_DELAY_VALUE);
        numberOfFlashes = sp.getInt(numberOfFlashesPreferenceKey,1);
    }

    /**
     * One on/off cycle on the calling thread. Every exception, including an interrupt during
     * sleep, is logged to Crashlytics and swallowed, so callers never see a failure; a legacy
     * camera still open then is released.
     */
    void flash() {
        Log.i(TAG,"flashed");
        Camera flash = null;
        try {
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
                flash = Camera.open();
                if (flash == null) {
                    Crashlytics.log("Flasher: flash == null");
                    return;
                }else {
                    Camera.Parameters parameters = flash.getParameters();
                    // A second Parameters copy lets the torch-off settings be prepared up front,
                    // independent of the torch-on copy.
                    Camera.Parameters parametersOff = flash.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    parametersOff.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    // startPreview needs a preview target, so an off-screen SurfaceTexture is
                    // supplied before the preview starts and torch mode is set.
                    flash.setPreviewTexture(new SurfaceTexture(0));
                    flash.startPreview();
                    flash.setParameters(parameters);
                    sleep(onDuration);
                    flash.stopPreview();
                    flash.setParameters(parametersOff);
                    flash.release();
                    // Nulling after release keeps the finally block from releasing the same camera
                    // a second time; the off pause then runs with the camera already freed.
                    flash = null;
                    sleep(offDuration);
                }
            }else {
                CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                if (cameraManager == null) {
                    Crashlytics.log("Flasher: cameraManager == null");
                    return;
                }else {
                    String[] cameraIDs = cameraManager.getCameraIdList();
                    // An empty id list throws here, and the catch below logs it to Crashlytics, so
                    // the cycle is skipped.
                    String cameraID=cameraIDs[0];
                    if (cameraID==null) {
                        Crashlytics.log("Flasher: cameraID == null");
                        return;
                    }else {
                        // As in Utils.isFlashOk, the first id is the main flash and the second the
                        // front one.
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                        boolean main = sp.getBoolean(Utils.MAIN_FLASH_ACTIVE, true);
                        // The front flash is used only when the user enabled it and the device was
                        // recorded as having one.
                        boolean front = sp.getBoolean(Utils.FRONT_FLASH_ACTIVE, false)
                                && sp.getBoolean(Utils.IS_FRONT_FLASH_EXIST, false);
                        if (main) cameraManager.setTorchMode(cameraID,true);
                        if (front) cameraManager.setTorchMode(cameraIDs[1], true);
                        sleep(onDuration);
                        // Only the torches switched on above are switched off, so a disabled flash
                        // is never touched.
                        if (main) cameraManager.setTorchMode(cameraID, false);
                        if (front) cameraManager.setTorchMode(cameraIDs[1], false);
                        sleep(offDuration);
                    }
                }
            }
        }catch (Exception ex){
            Crashlytics.logException(ex);
        } finally {
            if (flash != null) flash.release();
        }
        Log.i(TAG,"flash: end");
    }

    abstract void flashes();

    @Override
    public void run() {
        // Thread.run with no Runnable does nothing, so flashes() is the real work and runs on the
        // new thread only when start() was used.
        super.run();
        flashes();
    }
}

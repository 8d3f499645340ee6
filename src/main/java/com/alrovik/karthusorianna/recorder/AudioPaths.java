/*
 * Builds the app's audio working folders. Three cache folders sit under the share directory that
 * MediaFileUtils returns for "recorderDir". Audio and video output folders sit under external
 * storage at padstudio/<app_name_common string>/. Each getter creates missing folders along the
 * way and returns the File whether or not mkdir succeeded. getPcmPath ties a raw sample resource
 * id to its decoded PCM file in the decoded cache folder, so every caller uses one path per
 * sample.
 */
package com.alrovik.karthusorianna.recorder;

import android.content.Context;
import android.os.Environment;

import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.sharing.MediaFileUtils;

import java.io.File;

public class AudioPaths {

    /**
     * Folder for PCM data decoded from the raw samples; getPcmPath names the files inside it.
     */
    public static File getDecodedCacheDir(Context context) {
        File dir = MediaFileUtils.getShareDirectory(context, "recorderDir");
        File cacheDir = new File(dir, "AudioDecodedCache");
        // A plain file with this name also counts as missing; mkdir then returns false and leaves
        // that file in place. The same check guards the other folders.
        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            // mkdir makes only this last level, so it relies on the share directory already
            // existing; its boolean result is ignored.
            cacheDir.mkdir();
        }
        // The File is returned even if creation failed, so a failure only shows up when something
        // is written into it.
        return cacheDir;
    }

    /**
     * Scratch folder for recording, under the same share directory as AudioDecodedCache and temp.
     */
    public static File getRecordTempDir(Context context) {
        File dir = MediaFileUtils.getShareDirectory(context, "recorderDir");
        File cacheDir = new File(dir, "recordTemp");
        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            cacheDir.mkdir();
        }
        return cacheDir;
    }

    /**
     * General temp folder, created the same way as the two above.
     */
    public static File getTempDir(Context context) {
        File dir = MediaFileUtils.getShareDirectory(context, "recorderDir");
        File cacheDir = new File(dir, "temp");
        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            cacheDir.mkdir();
        }
        return cacheDir;
    }

    /**
     * Resolves <external storage>/padstudio/<app_name_common>/Audios. Each level is created in
     * order because mkdir cannot create a missing parent. The middle folder name is read from the
     * app_name_common string resource.
     */
    public static File getAudiosDir(Context context) {
        String dirPath;
        Environment.getExternalStorageState();
        dirPath = Environment.getExternalStorageDirectory().getAbsoluteFile()+ File.separator+ "padstudio";
        File dir = new File(dirPath);
        // Only existence is checked for the two upper levels; only the last level must also be a
        // directory.
        if(!dir.exists()) {
            dir.mkdir();
        }
        dir = new File(dir, context.getResources().getString(R.string.app_name_common));
        if(!dir.exists()){
            dir.mkdir();
        }
        // Example: with storage at /storage/emulated/0 and app_name_common set to "Pads", the
        // result is /storage/emulated/0/padstudio/Pads/Audios.
        File audiosDir = new File(dir, "Audios");
        if (!audiosDir.exists() || !audiosDir.isDirectory()) {
            audiosDir.mkdir();
        }

        return audiosDir;
    }

    /**
     * Same chain as getAudiosDir, ending in Videos; both share the padstudio/<app_name_common>
     * parent.
     */
    public static File getVideosDir(Context context) {
        String dirPath;
        Environment.getExternalStorageState();
        dirPath = Environment.getExternalStorageDirectory().getAbsoluteFile()+ File.separator+ "padstudio";
        File dir = new File(dirPath);
        if(!dir.exists()) {
            dir.mkdir();
        }
        dir = new File(dir, context.getResources().getString(R.string.app_name_common));
        if(!dir.exists()){
            dir.mkdir();
        }
        File videosDir = new File(dir, "Videos");
        if (!videosDir.exists() || !videosDir.isDirectory()) {
            videosDir.mkdir();
        }

        return videosDir;
    }

    /**
     * Maps a raw sample resource id to <decoded cache dir>/<sample name>.pcm, where the file name
     * matches the raw resource's own name. For example, R.raw.drum2 gives
     * .../AudioDecodedCache/drum2.pcm.
     */
    public static String getPcmPath(int resourceId, Context context) {
        // Ids are compared in a chain of ifs. Each match calls getDecodedCacheDir, which may
        // create the folder as a side effect.
        if (resourceId == R.raw.bass0) {
            // Adding a String to a File uses the File's path text; "/" is the separator on
            // Android.
            return AudioPaths.getDecodedCacheDir(context) + "/bass0.pcm";
        } else if (resourceId == R.raw.bass1) {
            return AudioPaths.getDecodedCacheDir(context) + "/bass1.pcm";
        } else if (resourceId ==  R.raw.bass2) {
            return AudioPaths.getDecodedCacheDir(context) + "/bass2.pcm";
        } else if (resourceId ==  R.raw.bass3) {
            return AudioPaths.getDecodedCacheDir(context) + "/bass3.pcm";
        } else if (resourceId ==  R.raw.bass4) {
            return AudioPaths.getDecodedCacheDir(context) + "/bass4.pcm";
        } else if (resourceId ==  R.raw.bass5) {
            return AudioPaths.getDecodedCacheDir(context) + "/bass5.pcm";
        } else if (resourceId ==  R.raw.drum0) {
            return AudioPaths.getDecodedCacheDir(context) + "/drum0.pcm";
        } else if (resourceId ==  R.raw.drum1) {
            return AudioPaths.getDecodedCacheDir(context) + "/drum1.pcm";
        } else if (resourceId ==  R.raw.drum2) {
            return AudioPaths.getDecodedCacheDir(context) + "/drum2.pcm";
        } else if (resourceId ==  R.raw.drum3) {
            return AudioPaths.getDecodedCacheDir(context) + "/drum3.pcm";
        } else if (resourceId ==  R.raw.drum4) {
            return AudioPaths.getDecodedCacheDir(context) + "/drum4.pcm";
        } else if (resourceId ==  R.raw.drum5) {
            return AudioPaths.getDecodedCacheDir(context) + "/drum5.pcm";
        } else if (resourceId ==  R.raw.loop0) {
            return AudioPaths.getDecodedCacheDir(context) + "/loop0.pcm";
        } else if (resourceId ==  R.raw.loop1) {
            return AudioPaths.getDecodedCacheDir(context) + "/loop1.pcm";
        } else if (resourceId ==  R.raw.loop2) {
            return AudioPaths.getDecodedCacheDir(context) + "/loop2.pcm";
        } else if (resourceId ==  R.raw.loop3) {
            return AudioPaths.getDecodedCacheDir(context) + "/loop3.pcm";
        } else if (resourceId ==  R.raw.loop4) {
            return AudioPaths.getDecodedCacheDir(context) + "/loop4.pcm";
        } else if (resourceId ==  R.raw.loop5) {
            return AudioPaths.getDecodedCacheDir(context) + "/loop5.pcm";
        } else if (resourceId ==  R.raw.synth0) {
            return AudioPaths.getDecodedCacheDir(context) + "/synth0.pcm";
        } else if (resourceId ==  R.raw.synth1) {
            return AudioPaths.getDecodedCacheDir(context) + "/synth1.pcm";
        } else if (resourceId ==  R.raw.synth2) {
            return AudioPaths.getDecodedCacheDir(context) + "/synth2.pcm";
        } else if (resourceId ==  R.raw.synth3) {
            return AudioPaths.getDecodedCacheDir(context) + "/synth3.pcm";
        } else if (resourceId ==  R.raw.synth4) {
            return AudioPaths.getDecodedCacheDir(context) + "/synth4.pcm";
        } else if (resourceId ==  R.raw.synth5) {
            return AudioPaths.getDecodedCacheDir(context) + "/synth5.pcm";
        } else if (resourceId ==  R.raw.percission0) {
            return AudioPaths.getDecodedCacheDir(context) + "/percission0.pcm";
        } else if (resourceId ==  R.raw.percission1) {
            return AudioPaths.getDecodedCacheDir(context) + "/percission1.pcm";
        } else if (resourceId ==  R.raw.percission2) {
            return AudioPaths.getDecodedCacheDir(context) + "/percission2.pcm";
        } else if (resourceId ==  R.raw.percission3) {
            return AudioPaths.getDecodedCacheDir(context) + "/percission3.pcm";
        } else if (resourceId ==  R.raw.percission4) {
            return AudioPaths.getDecodedCacheDir(context) + "/percission4.pcm";
        } else if (resourceId ==  R.raw.percission5) {
            return AudioPaths.getDecodedCacheDir(context) + "/percission5.pcm";
        } else if (resourceId ==  R.raw.melodic0) {
            return AudioPaths.getDecodedCacheDir(context) + "/melodic0.pcm";
        } else if (resourceId ==  R.raw.melodic1) {
            return AudioPaths.getDecodedCacheDir(context) + "/melodic1.pcm";
        } else if (resourceId ==  R.raw.melodic2) {
            return AudioPaths.getDecodedCacheDir(context) + "/melodic2.pcm";
        } else if (resourceId ==  R.raw.melodic3) {
            return AudioPaths.getDecodedCacheDir(context) + "/melodic3.pcm";
        } else if (resourceId ==  R.raw.melodic4) {
            return AudioPaths.getDecodedCacheDir(context) + "/melodic4.pcm";
        } else if (resourceId ==  R.raw.melodic5) {
            return AudioPaths.getDecodedCacheDir(context) + "/melodic5.pcm";
        } else if (resourceId ==  R.raw.lead0) {
            return AudioPaths.getDecodedCacheDir(context) + "/lead0.pcm";
        } else if (resourceId ==  R.raw.lead1) {
            return AudioPaths.getDecodedCacheDir(context) + "/lead1.pcm";
        } else if (resourceId ==  R.raw.lead2) {
            return AudioPaths.getDecodedCacheDir(context) + "/lead2.pcm";
        } else if (resourceId ==  R.raw.lead3) {
            return AudioPaths.getDecodedCacheDir(context) + "/lead3.pcm";
        } else if (resourceId ==  R.raw.lead4) {
            return AudioPaths.getDecodedCacheDir(context) + "/lead4.pcm";
        } else if (resourceId ==  R.raw.lead5) {
            return AudioPaths.getDecodedCacheDir(context) + "/lead5.pcm";
        } else if (resourceId ==  R.raw.vocal0) {
            return AudioPaths.getDecodedCacheDir(context) + "/vocal0.pcm";
        } else if (resourceId ==  R.raw.vocal1) {
            return AudioPaths.getDecodedCacheDir(context) + "/vocal1.pcm";
        } else if (resourceId ==  R.raw.vocal2) {
            return AudioPaths.getDecodedCacheDir(context) + "/vocal2.pcm";
        } else if (resourceId ==  R.raw.vocal3) {
            return AudioPaths.getDecodedCacheDir(context) + "/vocal3.pcm";
        } else if (resourceId ==  R.raw.vocal4) {
            return AudioPaths.getDecodedCacheDir(context) + "/vocal4.pcm";
        } else if (resourceId ==  R.raw.vocal5) {
            return AudioPaths.getDecodedCacheDir(context) + "/vocal5.pcm";
        }

        // Any id outside the 48 listed samples (eight groups of six) yields null, so callers must
        // handle a missing path.
        return null;
    }
}

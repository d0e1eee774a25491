/*
 * Marks an app as uninstalled when a package-removed broadcast arrives. The package name is the
 * second colon-separated part of the intent's data URI, and the matching AppDataList row, if any,
 * gets its uninstall flag set and is saved. The row keeps its uid, which lets PackageAddedReceiver
 * later find it through getAllUninstallByUid.
 */
package com.veldato.datalib.infoManagement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.veldato.datalib.database.greendao.AppDataList;
import com.veldato.datalib.database.repository.AppDataListRepository;
import com.veldato.datalib.utils.Log;

public class PackageRemovedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            String[] packageData = intent.getData().toString().split(":");
            if (packageData.length > 1) {
                String packageName = packageData[1];
                Log.d("package removed: " + packageName);
                if (!packageName.equals("")) {
                    AppDataListRepository appdatalistRepository = new AppDataListRepository(context);
                    // Unknown packages are ignored, and no row is inserted here.
                    AppDataList app = appdatalistRepository.getAppByPackageName(packageName);
                    if (app != null) {
                        app.setUninstall(true);
                        appdatalistRepository.update(app);
                    }
                }
            } else {
                Log.e("PackageRemovedReceiver onReceive - Error packageData.length <= 1");
            }
        }else{
            Log.e("PackageRemovedReceiver onReceive - Error uri null");
        }
    }
}

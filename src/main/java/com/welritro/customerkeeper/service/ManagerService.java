/*
 * Gives one shared entry point to the service singletons. It keeps the first Context it receives
 * and, on each getter call, passes that context to the matching service's instance method.
 */
package com.welritro.customerkeeper.service;

import android.content.Context;

public class ManagerService {
    private static ManagerService instance;

    private Context context;

    /**
     * After the first call, the context argument is ignored and the stored one stays in use.
     */
    public static synchronized ManagerService instance(Context context) {
        if (instance == null) {
            instance = new ManagerService(context);
        }

        return instance;
    }

    private ManagerService(Context context) {
        this.context = context;
    }

    public UpgradeService getUpgradeService(){
        return UpgradeService.instance(context);
    }

    public CategoryService getCategoryService(){
        return CategoryService.instance(context);
    }

    public ClientService getClientService(){
        return ClientService.instance(context);
    }

    public RecordService getRecordService(){
        return RecordService.instance(context);
    }

    public SetService getSetService(){
        return SetService.instance(context);

    }
}

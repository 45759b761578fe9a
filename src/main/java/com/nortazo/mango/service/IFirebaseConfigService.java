package com.nortazo.mango.service;

import com.nortazo.mango.exception.IMaintenanceException;

import java.util.Map;

/**
 * Remote Config values that ConfigCacheService keeps in memory. Any failure to read them is
 * reported as IMaintenanceException.
 */
public interface IFirebaseConfigService {

    String getMaxAdContentRating() throws IMaintenanceException;

    Map<String, Boolean> getFilterCopyrightCondition() throws IMaintenanceException;

    Map<String, Object> getCommonConfig() throws IMaintenanceException;
}

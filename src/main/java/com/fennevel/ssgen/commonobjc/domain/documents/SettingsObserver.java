/*
 * Interface through which a settings source reports changes, restores state and reads saved
 * options.
 */
package com.fennevel.ssgen.commonobjc.domain.documents;

import java.util.HashMap;
import java.util.Map;

public interface SettingsObserver {
    public boolean onSettingChanged(String key, String value);
    public boolean restoreState(HashMap<String, Map> state);
    public String getSavedOptions(String key);
}

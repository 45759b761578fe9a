package com.nortazo.mango.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.utils.AppUtils;

public class CopyrightService {
    private Context context;
    public CopyrightService(Context context) {
        this.context = context;
    }

    public void runCheck() {
        try {
            Context ctx = context.getApplicationContext();
            StateRepository stateRepository = new StateRepository(ctx);

            // A missing key counts as false, and Boolean.valueOf reads any text other than "true"
            // (ignoring case) as false.
            Boolean lastFilterCopyright = stateRepository.isExists("LAST_FILTER_COPYRIGHT") && Boolean.valueOf(stateRepository.getValueById("LAST_FILTER_COPYRIGHT"));
            // Both values are boxed from primitive boolean expressions, so they are the shared
            // Boolean.TRUE/FALSE instances, and the != below compares their values.
            Boolean isFilterCopyright = ConfigCacheService.isFilterCopyright(AppUtils.getVersion());
            // Filter state changed: drop cached data so it is reloaded
            if(isFilterCopyright != lastFilterCopyright) {
                stateRepository.delete("LAST_DATA_HIGHLIGHT");
                stateRepository.delete("LAST_DATA_BO_SUU_TAP");
                stateRepository.delete("LAST_DATA_TODAY");
                stateRepository.delete("LAST_DATA_NGONTINH");
                stateRepository.delete("LAST_DATA_DAUTU");
                stateRepository.delete("LAST_DATA_TAICHINH");
                stateRepository.delete("LAST_DATA_KHOINGHIEP");
                stateRepository.delete("LAST_DATA_BAIHOCKINHDOANH");
                stateRepository.delete("LAST_DATA_NHANSU");
                stateRepository.delete("LAST_DATA_TOP");
                stateRepository.delete("LAST_DATA_RECENT");
                stateRepository.deleteBeginsWith("LAST_DATA_DANH_NGON_HIGHLIGHT");
                stateRepository.deleteBeginsWith("LAST_DATA_DANH_NGON_CATEGORY_DETAIL");
                stateRepository.deleteBeginsWith("LAST_DATA_RELATED_");
                // Saved after the deletions, so if a delete throws, the old flag remains and the
                // next run attempts the clearing again.
                stateRepository.save(new RealmState("LAST_FILTER_COPYRIGHT", isFilterCopyright.toString()));
            }
        } catch (Exception e) {
            // Failures are only logged; the caller's thread carries on and the handler message is
            // still sent.
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}

package com.nortazo.mango.utils;

import com.nortazo.mango.model.Author;
import com.nortazo.mango.service.ConfigCacheService;

import org.apache.commons.lang3.StringUtils;

public final class AuthorCoverUtils {

    /**
     * Author documents carry no image, so the portrait URL is built from the author id with the
     * pattern in remote config SETTING_AUTHOR_IMAGE_URL (for example
     * "https://cdn.example.com/authors/%s.jpg"). Null without a pattern or an id, so the image
     * view shows its default portrait.
     */
    public static String getCoverUrl(Author author) {
        Object pattern = ConfigCacheService.getSettingValue("SETTING_AUTHOR_IMAGE_URL");
        if (author == null || StringUtils.isBlank(author.getId()) || !(pattern instanceof String)
                || StringUtils.isBlank((String) pattern)) {
            return null;
        }
        return String.format((String) pattern, author.getId());
    }
}

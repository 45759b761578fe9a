package com.nortazo.mango.ui.activity.bookrelated;

import com.nortazo.mango.model.BookType;
import com.nortazo.mango.model.RelatedTypeEnum;
import com.nortazo.mango.model.categoryfilter.CategoryFilterType;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.utils.AppUtils;

import java.util.List;

public class BookRelatedExt {

    public static CategoryFilterType calcType(RelatedTypeEnum relatedType, List<String> subRelatedType) {
        if (ConfigCacheService.getInstance().isFilterCopyright(AppUtils.getVersion())) {
            return CategoryFilterType.UNSUPPORT;
        }

        // For BOOK_TYPE the first name found in this fixed order wins, so a list holding both
        // "epub" and "audio" gives BOOK_TYPE_EPUB. subRelatedType must be non-null here, and a
        // list with none of these names falls through to UNSUPPORT.
        if (RelatedTypeEnum.BOOK_TYPE == relatedType) {
            if (subRelatedType.contains(BookType.epub.name())) {
                return CategoryFilterType.BOOK_TYPE_EPUB;
            } else if (subRelatedType.contains(BookType.audio.name())) {
                return CategoryFilterType.BOOK_TYPE_AUDIO;
            } else if (subRelatedType.contains(BookType.story_epub.name())) {
                return CategoryFilterType.BOOK_TYPE_STORY;
            } else if (subRelatedType.contains(BookType.summary_epub.name())) {
                return CategoryFilterType.BOOK_TYPE_SUMMARY_BOOK;
            } else if (subRelatedType.contains(BookType.poem.name())) {
                return CategoryFilterType.BOOK_TYPE_POEM;
            } else if (subRelatedType.contains(BookType.comic.name())) {
                return CategoryFilterType.BOOK_TYPE_COMIC;
            }

        } else if (RelatedTypeEnum.FOREIGN_LANGUAGE == relatedType) {
            return CategoryFilterType.FOREIGN_LANGUAGE;

        } else if (RelatedTypeEnum.BILINGUAL_LANGUAGE == relatedType) {
            return CategoryFilterType.BILINGUAL_LANGUAGE;
        }

        return CategoryFilterType.UNSUPPORT;
    }

}

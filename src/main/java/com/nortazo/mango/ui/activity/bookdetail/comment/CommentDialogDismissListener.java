package com.nortazo.mango.ui.activity.bookdetail.comment;

/**
 * Implemented by a fragment that opened a comment or quote dialog; called after the dialog closes.
 */
public interface CommentDialogDismissListener {
    void onCommentDialogDissmiss();
}

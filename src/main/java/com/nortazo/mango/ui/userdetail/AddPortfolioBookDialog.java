package com.nortazo.mango.ui.userdetail;

import android.app.Activity;

import com.nortazo.mango.model.UserPortfolio;
import com.nortazo.mango.model.UserPortfolioBook;

import java.util.HashMap;
import java.util.UUID;

/**
 * Adds a slot to the portfolio: the portfolio book dialog on a new slot placed after the others.
 */
public class AddPortfolioBookDialog extends EditPortfolioBookDialog {

    public AddPortfolioBookDialog() {
    }

    /**
     * @param maxWeight the highest weight in the portfolio (0 when empty); the new slot gets the
     *                  next one, so it is listed last.
     */
    public AddPortfolioBookDialog(Activity activity, UserPortfolio portfolio, Integer maxWeight) {
        super(activity, portfolio, newPortfolioBook(maxWeight), true);
    }

    private static UserPortfolioBook newPortfolioBook(Integer maxWeight) {
        UserPortfolioBook portfolioBook = new UserPortfolioBook();
        portfolioBook.setId(UUID.randomUUID().toString());
        portfolioBook.setWeight(maxWeight + 1);
        portfolioBook.setExtras(new HashMap<>());
        return portfolioBook;
    }
}

/*
 * Callback that RecommendationDialog invokes with each question and button answer; either value
 * may be null.
 */
package org.ixsaro.jandroid.dialogs.recommendation;

import androidx.annotation.Nullable;

/**
 * @see RecommendationDialog
 */
public interface EventHandler {
    void event (@Nullable RecommendationDialog.Question question, @Nullable Answer answer);

    enum Answer {
        NEUTRAL, NEGATIVE, POSITIVE;
    }
}

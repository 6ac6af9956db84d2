/*
 * Declares one callback that is handed a Result object when called.
 */
package edu.prisario.core;

import edu.prisario.result.Result;

public interface FinishedListener {
    public void onFinished(Result result);
}

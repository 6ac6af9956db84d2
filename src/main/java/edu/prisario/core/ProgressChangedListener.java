/*
 * Declares two callbacks: one takes a progress value with a Result, the other a cause string.
 */
package edu.prisario.core;

import edu.prisario.result.Result;

public interface ProgressChangedListener {
    public void onProgressChanged(double progress, Result result);
    public void interrupted(String cause);
}

// Stand-in for Capacitor's Android runtime (com.getcapacitor), which can't run here.
package com.getcapacitor;

/**
 * Capacitor also has DENIED and PROMPT_WITH_RATIONALE.
 */
public enum PermissionState {
    GRANTED,
    PROMPT,
}

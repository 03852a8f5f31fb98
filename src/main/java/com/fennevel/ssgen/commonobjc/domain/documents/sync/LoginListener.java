/*
 * Callbacks a LoginSession invokes when a login attempt succeeds or fails.
 */
package com.fennevel.ssgen.commonobjc.domain.documents.sync;

public interface LoginListener {
    void onLoginComplete(LoginSession session);

    void onLoginFailed(LoginSession session);
}

package com.fennevel.ssgen.commonobjc.domain.documents.a;

public interface LoginListener {
    void onLoginComplete(LoginSession session);

    void onLoginFailed(LoginSession session);
}

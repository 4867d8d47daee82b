/*
 * Wraps one user account info object as a design scheme, built either from a JSON string or from
 * an existing object. No merge step is done: the source and the merged result are the same object.
 */
package com.calnelor.cloudshell.designer.useraccount;

import com.calnelor.cloudshell.designer.DesignScheme;
import com.calnelor.cloudshell.designer.useraccount.pojo.UserAccountInfo;
import com.calnelor.enums.cloudshell.DesignSchemeType;

import io.geewit.web.utils.JsonUtils;

import java.util.StringJoiner;

public class UserAccountDesignScheme implements DesignScheme<UserAccountInfo> {

    private UserAccountInfo source;

    /**
     * The JSON is parsed once, here; later changes to the string have no effect.
     */
    public UserAccountDesignScheme(String json) {
        this.source = JsonUtils.fromJson(json, UserAccountInfo.class);
    }

    public UserAccountDesignScheme(UserAccountInfo source) {
        this.source = source;
    }

    @Override
    public DesignSchemeType type() {
        return DesignSchemeType.USER_ACCOUNT_SCHEME;
    }

    @Override
    public UserAccountInfo source() {
        return this.source;
    }

    @Override
    public UserAccountInfo afterMerged() {
        return this.source;
    }

    @Override
    public String toJsonString() {
        return JsonUtils.toJson(source);
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", UserAccountDesignScheme.class.getSimpleName() + "[", "]")
                .add("source=" + source)
                .toString();
    }
}

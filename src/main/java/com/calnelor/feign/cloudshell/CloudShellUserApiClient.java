package com.calnelor.feign.cloudshell;

import com.calnelor.api.self.user.UserApi;
import org.springframework.cloud.openfeign.FeignClient;

/**
 * Feign client of the remote environment's {@link UserApi}, bean {@code cloudShellUserApi}.
 */
@FeignClient(contextId = "cloudShellUserApi", name = "cloudshell-remote", url = "${cloudshell.remote.url}",
        qualifiers = "cloudShellUserApi", primary = false)
public interface CloudShellUserApiClient extends UserApi {
}

package com.calnelor.api.self.user;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.cloudshell.UserModel;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

import java.util.List;

/**
 * User API of the remote environment.
 */
public interface UserApi {

    /**
     * Number of users of the tenant.
     */
    @GetMapping(value = "/api/self/users/total", produces = "application/json")
    ResponseEntity<Integer> usersTotal(@RequestParam("tenantCode") String tenantCode);

    /**
     * At most {@code limit} users of the tenant with a user id above {@code lastUserId}, ascending by user id.
     */
    @GetMapping(value = "/api/self/users", produces = "application/json")
    ResponseEntity<List<UserModel.Response.SelfUserDTO>> users(@RequestParam("tenantCode") String tenantCode,
                                                               @RequestParam("lastUserId") long lastUserId,
                                                               @RequestParam("limit") int limit);
}

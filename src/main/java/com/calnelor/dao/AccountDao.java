package com.calnelor.dao;

import com.calnelor.entity.Account;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public interface AccountDao extends JpaRepository<Account, Long> {

    /**
     * Stored accounts (of any tenant) that share the username, the email or the telephone of one of
     * the given accounts. The caller compares the whole triple, so a row may come back more than
     * once.
     */
    default List<Account> findAllByMainInfo(List<Account> accounts) {
        Set<String> usernames = values(accounts, Account::getUsername);
        Set<String> emails = values(accounts, Account::getEmail);
        Set<String> telPhones = values(accounts, Account::getTelPhone);
        List<Account> found = new ArrayList<>();
        if (!usernames.isEmpty()) {
            found.addAll(findAllByUsernameIn(usernames));
        }
        if (!emails.isEmpty()) {
            found.addAll(findAllByEmailIn(emails));
        }
        if (!telPhones.isEmpty()) {
            found.addAll(findAllByTelPhoneIn(telPhones));
        }
        return found;
    }

    List<Account> findAllByUsernameIn(Collection<String> usernames);

    List<Account> findAllByEmailIn(Collection<String> emails);

    List<Account> findAllByTelPhoneIn(Collection<String> telPhones);

    /**
     * @return those of the given emails that some stored account has, each once
     */
    default String[] existEmails(String[] emails) {
        if (emails.length == 0) {
            return new String[0];
        }
        return selectEmails(Arrays.asList(emails)).toArray(new String[0]);
    }

    /**
     * @return those of the given usernames that some stored account has, each once
     */
    default String[] existUsernames(String[] usernames) {
        if (usernames.length == 0) {
            return new String[0];
        }
        return selectUsernames(Arrays.asList(usernames)).toArray(new String[0]);
    }

    /**
     * @return those of the given telephones that some stored account has, each once
     */
    default String[] existTelPhones(String[] telPhones) {
        if (telPhones.length == 0) {
            return new String[0];
        }
        return selectTelPhones(Arrays.asList(telPhones)).toArray(new String[0]);
    }

    @Query("select distinct a.email from Account a where a.email in :emails")
    List<String> selectEmails(@Param("emails") Collection<String> emails);

    @Query("select distinct a.username from Account a where a.username in :usernames")
    List<String> selectUsernames(@Param("usernames") Collection<String> usernames);

    @Query("select distinct a.telPhone from Account a where a.telPhone in :telPhones")
    List<String> selectTelPhones(@Param("telPhones") Collection<String> telPhones);

    private static Set<String> values(List<Account> accounts, Function<Account, String> getter) {
        return accounts.stream().map(getter).filter(Objects::nonNull).collect(Collectors.toSet());
    }
}

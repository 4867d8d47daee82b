/*
 * Maps a user_tag row, a named value attached to one user, with creator and updater audit fields.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import java.io.Serializable;
import java.util.Date;

/**
 * 用户标签. tagValue can be a long JSON text.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "user_tag")
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserTag implements Serializable {

    @Id
    private Long id;

    private Long userId;

    private String tagName;

    @Lob
    private String tagValue;

    private String createrId;

    private Date createTime;

    /**
     * The updater's name is stored but the creator's is not; only createrId records who created
     * the tag.
     */
    private String updaterId;

    private String updaterName;

    private Date updateTime;
}

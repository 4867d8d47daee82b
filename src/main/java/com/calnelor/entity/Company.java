/*
 * Maps one row of the company table, keyed by companyId, with the company's name, code and tax
 * number; Jackson skips unknown JSON properties when reading it.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * 公司.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "company")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Company implements Serializable {

    /**
     * Nothing here generates the key, so the caller must set it before a save.
     */
    @Id
    private Long companyId;

    private String companyName;

    private String companyCode;

    private String taxNum;
}

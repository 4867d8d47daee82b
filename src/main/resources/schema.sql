-- cloudshell task store (H2, MySQL mode). Enums are stored by name().
CREATE TABLE IF NOT EXISTS cloudshell_task (
    id                  BIGINT       NOT NULL,                 -- Snowflake, set by TaskRepository.build
    description         VARCHAR(512),
    source_tenant_code  VARCHAR(64),
    source_tenant_name  VARCHAR(255),
    target_tenant_code  VARCHAR(64),
    target_tenant_name  VARCHAR(255),
    status              VARCHAR(32)  NOT NULL,                 -- TaskStatus
    pc                  BIGINT       NOT NULL DEFAULT 0,       -- id of the last applied operation
    runner              VARCHAR(64)  NOT NULL DEFAULT '-',     -- '-' = no runner
    heartbeat           BIGINT       NOT NULL DEFAULT 0,       -- epoch ms of the runner's last heartbeat
    create_task_user_id BIGINT       NOT NULL DEFAULT 0,
    create_time         TIMESTAMP    NOT NULL,                 -- UTC wall clock
    PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS idx_cloudshell_task_scan ON cloudshell_task (status, runner, heartbeat);
CREATE INDEX IF NOT EXISTS idx_cloudshell_task_target ON cloudshell_task (target_tenant_code);

CREATE TABLE IF NOT EXISTS cloudshell_task_design_schemes (
    id          BIGINT      NOT NULL,
    task_id     BIGINT      NOT NULL,
    target      VARCHAR(32) NOT NULL,                          -- DesignSchemeType
    schemes     LONGBLOB    NOT NULL,                          -- UTF-8 JSON
    finish_time BIGINT      NOT NULL DEFAULT 0,                -- epoch ms, 0 = plan not generated
    PRIMARY KEY (id),
    CONSTRAINT uk_cloudshell_scheme_task_target UNIQUE (task_id, target)
);

CREATE TABLE IF NOT EXISTS cloudshell_task_operation (
    id        BIGINT      NOT NULL,                            -- rises in execution order
    task_id   BIGINT      NOT NULL,
    target    VARCHAR(64) NOT NULL,                            -- TaskOperationTarget
    operation VARCHAR(16) NOT NULL,                            -- TaskOperationType
    data      LONGBLOB    NOT NULL,                            -- serialized entity
    PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS idx_cloudshell_op_task_id ON cloudshell_task_operation (task_id, id);

CREATE TABLE IF NOT EXISTS cloudshell_user_account_scheme_extra (
    id                                  BIGINT       NOT NULL,
    scheme_id                           BIGINT       NOT NULL,  -- no FK: rows precede the scheme row
    status                              VARCHAR(16)  NOT NULL,  -- UserAccountTemporaryStatus
    remote_account_email                VARCHAR(255),
    remote_account_name                 VARCHAR(255),
    remote_account_phone                VARCHAR(64),
    remote_account_passwd_length        INT,
    remote_account_password             VARCHAR(255),
    remote_account_salt                 VARCHAR(255),
    remote_account_bind_auth_flag       INT          NOT NULL DEFAULT 0,
    remote_account_change_password_flag INT          NOT NULL DEFAULT 0,
    remote_account_double_auth_flag     INT          NOT NULL DEFAULT 0,
    remote_user_code                    VARCHAR(64),
    remote_user_name                    VARCHAR(255),
    remote_user_email_addr              VARCHAR(255),
    remote_user_id_card                 VARCHAR(64),
    remote_user_number                  VARCHAR(64),
    remote_user_phone                   VARCHAR(64),
    remote_user_sex                     INT,
    remote_contact_addr                 VARCHAR(512),
    remote_user_source_type             INT,
    remote_user_work_tel                VARCHAR(64),
    remote_expired_date                 DATE         NOT NULL,
    remote_user_period_time             TIMESTAMP    NULL,
    remote_org_codes                    LONGTEXT     NOT NULL,  -- JSON array
    remote_role_codes                   LONGTEXT     NOT NULL,  -- JSON array
    remote_invoice                      VARCHAR(255),
    remote_extend                       LONGTEXT     NOT NULL,  -- JSON array
    PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS idx_cloudshell_extra_scheme ON cloudshell_user_account_scheme_extra (scheme_id, status, id);
-- Local side (com.calnelor.entity). H2 in MySQL mode; names follow Spring's default physical naming.

CREATE TABLE IF NOT EXISTS tenant (
    tenant_id   BIGINT       NOT NULL PRIMARY KEY,
    tenant_code VARCHAR(64)  NOT NULL,
    tenant_name VARCHAR(255) NOT NULL,
    status      INT,
    CONSTRAINT uk_tenant_code UNIQUE (tenant_code)
);
CREATE INDEX IF NOT EXISTS idx_tenant_name ON tenant (tenant_name);

CREATE TABLE IF NOT EXISTS account (
    account_id           BIGINT NOT NULL PRIMARY KEY,
    tenant_id            BIGINT,
    username             VARCHAR(128),
    email                VARCHAR(255),
    tel_phone            VARCHAR(64),
    password             VARCHAR(255),
    salt                 VARCHAR(255),
    change_password_flag BOOLEAN,
    double_auth_flag     BOOLEAN,
    bind_auth_flag       BOOLEAN,
    passwd_length        INT,
    status               INT
);
CREATE INDEX IF NOT EXISTS idx_account_username ON account (username);
CREATE INDEX IF NOT EXISTS idx_account_email ON account (email);
CREATE INDEX IF NOT EXISTS idx_account_tel_phone ON account (tel_phone);

CREATE TABLE IF NOT EXISTS sys_user (
    id              BIGINT NOT NULL PRIMARY KEY,
    account_id      BIGINT,
    tenant_id       BIGINT,
    user_code       VARCHAR(64),
    user_number     VARCHAR(64),
    user_name       VARCHAR(128),
    user_phone      VARCHAR(64),
    user_sex        INT,
    user_email_addr VARCHAR(255),
    user_id_card    VARCHAR(64),
    user_work_tel   VARCHAR(64),
    contact_addr    VARCHAR(512),
    source_type     INT,
    expired_date    TIMESTAMP
);

CREATE TABLE IF NOT EXISTS user_tag (
    id           BIGINT NOT NULL PRIMARY KEY,
    user_id      BIGINT,
    tag_name     VARCHAR(128),
    tag_value    CLOB,
    creater_id   VARCHAR(64),
    create_time  TIMESTAMP,
    updater_id   VARCHAR(64),
    updater_name VARCHAR(128),
    update_time  TIMESTAMP
);

CREATE TABLE IF NOT EXISTS company (
    company_id   BIGINT NOT NULL PRIMARY KEY,
    company_name VARCHAR(255),
    company_code VARCHAR(64),
    tax_num      VARCHAR(64)
);
CREATE INDEX IF NOT EXISTS idx_company_tax_num ON company (tax_num);

CREATE TABLE IF NOT EXISTS org_struct (
    org_id     BIGINT NOT NULL PRIMARY KEY,
    tenant_id  BIGINT,
    org_name   VARCHAR(255),
    org_code   VARCHAR(64),
    org_type   VARCHAR(16),
    parent_id  BIGINT,
    parent_ids VARCHAR(1024),
    company_id BIGINT,
    status     INT
);
CREATE INDEX IF NOT EXISTS idx_org_struct_tenant_id ON org_struct (tenant_id);

CREATE TABLE IF NOT EXISTS org_user_rel (
    id            BIGINT NOT NULL PRIMARY KEY,
    tenant_id     BIGINT,
    user_id       BIGINT,
    org_struct_id BIGINT,
    rel_type      INT,
    creater_id    VARCHAR(64),
    creater_name  VARCHAR(128),
    create_time   TIMESTAMP
);

CREATE TABLE IF NOT EXISTS role (
    id        BIGINT NOT NULL PRIMARY KEY,
    tenant_id BIGINT,
    code      VARCHAR(64),
    name      VARCHAR(255),
    type      INT,
    role_desc VARCHAR(512),
    status    INT
);
CREATE INDEX IF NOT EXISTS idx_role_tenant_id ON role (tenant_id);
CREATE INDEX IF NOT EXISTS idx_role_code ON role (code);

CREATE TABLE IF NOT EXISTS role_user_rel (
    id           BIGINT NOT NULL PRIMARY KEY,
    role_id      BIGINT,
    user_id      BIGINT,
    tenant_id    BIGINT,
    creater_id   VARCHAR(64),
    creater_name VARCHAR(128),
    create_time  TIMESTAMP
);

CREATE TABLE IF NOT EXISTS service_package (
    service_package_id   BIGINT NOT NULL PRIMARY KEY,
    app_id               BIGINT,
    service_package_code VARCHAR(64),
    service_package_name VARCHAR(255),
    service_package_desc VARCHAR(512),
    status               INT
);
CREATE INDEX IF NOT EXISTS idx_service_package_code ON service_package (service_package_code);
CREATE INDEX IF NOT EXISTS idx_service_package_name ON service_package (service_package_name);

CREATE TABLE IF NOT EXISTS tenant_service_rel (
    id                 BIGINT NOT NULL PRIMARY KEY,
    tenant_id          BIGINT,
    service_package_id BIGINT
);
CREATE INDEX IF NOT EXISTS idx_tenant_service_rel_tenant_id ON tenant_service_rel (tenant_id);

CREATE TABLE IF NOT EXISTS resourceset (
    resourceset_id     BIGINT NOT NULL PRIMARY KEY,
    app_id             BIGINT,
    resourceset_code   VARCHAR(64),
    resourceset_name   VARCHAR(255),
    resourceset_desc   VARCHAR(512),
    is_service_package BOOLEAN,
    status             INT
);
CREATE INDEX IF NOT EXISTS idx_resourceset_name ON resourceset (resourceset_name);

CREATE TABLE IF NOT EXISTS service_resourceset_rel (
    id                 BIGINT NOT NULL PRIMARY KEY,
    service_package_id BIGINT,
    resourceset_id     BIGINT
);
CREATE INDEX IF NOT EXISTS idx_service_resourceset_rel_package ON service_resourceset_rel (service_package_id);

CREATE TABLE IF NOT EXISTS role_resourceset_rel (
    id             BIGINT NOT NULL PRIMARY KEY,
    role_id        BIGINT,
    resourceset_id BIGINT
);
CREATE INDEX IF NOT EXISTS idx_role_resourceset_rel_role ON role_resourceset_rel (role_id);

CREATE TABLE IF NOT EXISTS resource (
    resource_id        BIGINT NOT NULL PRIMARY KEY,
    app_id             BIGINT,
    resource_code      VARCHAR(128),
    resource_name      VARCHAR(255),
    resource_type      INT,
    resource_platform  INT,
    is_service_package BOOLEAN,
    parent_id          BIGINT,
    status             INT
);
CREATE INDEX IF NOT EXISTS idx_resource_code ON resource (resource_code);

CREATE TABLE IF NOT EXISTS resourceset_resource_rel (
    id             BIGINT NOT NULL PRIMARY KEY,
    resourceset_id BIGINT,
    resource_id    BIGINT
);
CREATE INDEX IF NOT EXISTS idx_resourceset_resource_rel_set ON resourceset_resource_rel (resourceset_id);

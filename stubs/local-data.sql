-- STAND-IN local data for trying the program by hand: the target tenant T1001 (same id and code as the
-- stand-in remote environment's source tenant) with part of its data already present locally.
-- Loaded only by the README's start (spring.sql.init.data-locations); MERGE keeps it re-runnable.
MERGE INTO tenant (tenant_id, tenant_code, tenant_name, status) KEY (tenant_id) VALUES (1001, 'T1001', 'Acme', 1);

MERGE INTO company (company_id, company_name, company_code, tax_num) KEY (company_id)
    VALUES (2001, 'Acme Holdings Co., Ltd.', 'ACME-HQ', '91310000ACME00001X');

MERGE INTO org_struct (org_id, tenant_id, org_name, org_code, org_type, parent_id, parent_ids, company_id, status) KEY (org_id) VALUES
    (3001, 1001, 'Acme', 'ACME', '1', 0, '3001#', NULL, 1),
    (3002, 1001, 'Acme Headquarters', 'ACME-HQ', '1', 3001, '3001#3002#', 2001, 1),
    (3004, 1001, 'Finance', 'HQ-FIN', '1', 3002, '3001#3002#3004#', NULL, 1),
    (3005, 1001, 'IT', 'HQ-IT', '1', 3002, '3001#3002#3005#', NULL, 1);

MERGE INTO role (id, tenant_id, code, name, type, role_desc, status) KEY (id) VALUES
    (4001, 1001, 'ADMIN', 'Administrator', 1, 'Tenant administrator', 1),
    (4002, 1001, 'FINANCE', 'Finance', 1, 'Finance staff', 1);

MERGE INTO service_package (service_package_id, app_id, service_package_code, service_package_name, service_package_desc, status) KEY (service_package_id)
    VALUES (5001, 9001, 'SP-INVOICE', 'Invoice Package', 'Invoice issuing and query', 1);
MERGE INTO tenant_service_rel (id, tenant_id, service_package_id) KEY (id) VALUES (51001, 1001, 5001);

MERGE INTO resourceset (resourceset_id, app_id, resourceset_code, resourceset_name, resourceset_desc, is_service_package, status) KEY (resourceset_id)
    VALUES (6001, 9001, 'RS-INV-ISSUE', 'Invoice Issuing', 'Issue and void invoices', TRUE, 1);
MERGE INTO service_resourceset_rel (id, service_package_id, resourceset_id) KEY (id) VALUES (56001, 5001, 6001);

MERGE INTO resource (resource_id, app_id, resource_code, resource_name, resource_type, resource_platform, is_service_package, parent_id, status) KEY (resource_id) VALUES
    (7001, 9001, 'xforce:invoice:issue', 'Issue Invoice', 1, 1, TRUE, 0, 1),
    (7105, 9001, 'xforce:invoice:export', 'Export Invoices (local)', 1, 1, TRUE, 0, 1);
MERGE INTO resourceset_resource_rel (id, resourceset_id, resource_id) KEY (id) VALUES (67001, 6001, 7001);

MERGE INTO account (account_id, tenant_id, username, email, tel_phone, status) KEY (account_id)
    VALUES (8104, 1001, 'dave.local', 'dave@acme.example', '13900008104', 1);
MERGE INTO sys_user (id, account_id, tenant_id, user_code, user_name, user_email_addr) KEY (id)
    VALUES (8104, 8104, 1001, 'L8104', 'Dave (local)', 'dave@acme.example');

CREATE TABLE employee (
    id         BIGINT PRIMARY KEY,
    name       VARCHAR(64),
    phone      VARCHAR(32),
    tenant_id  BIGINT,
    company_id BIGINT,
    dept_id    BIGINT,
    create_by  BIGINT
);

CREATE TABLE notice (
    id         BIGINT PRIMARY KEY,
    title      VARCHAR(128),
    tenant_id  BIGINT,
    company_id BIGINT,
    dept_id    BIGINT,
    create_by  BIGINT
);

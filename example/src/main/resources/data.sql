INSERT INTO employee (id, name, phone, tenant_id, company_id, dept_id, create_by) VALUES
    (1, 'Zhang', '13800001111', 1, 10, 100, 1),
    (2, 'Li',    '13800002222', 1, 10, 101, 2),
    (3, 'Wang',  '13800003333', 1, 11, 110, 3),
    (4, 'Zhao',  '13800004444', 2, 20, 200, 4),
    (5, 'Sun',   '13800005555', 2, 20, 201, 5);

INSERT INTO notice (id, title, tenant_id, company_id, dept_id, create_by) VALUES
    (1, 'Tenant 1 notice', 1, 10, 100, 1),
    (2, 'Tenant 2 notice', 2, 20, 200, 4);

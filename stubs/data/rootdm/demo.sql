-- Demo data for the stand-in: domain, group tree, principals and their permissions.
-- Groups: 5-8 the organisation, 16 the applications (17 = CRM, app-crm).
insert into IME_DOMAIN (id, name) values (1, 'domain.example');
insert into IME_GROUP (id, name, type, privateValue, parent_id) values (5, '组织机构', 'Organization', null, null);
insert into IME_GROUP (id, name, type, privateValue, parent_id) values (6, '总部', 'Organization', null, 5);
insert into IME_GROUP (id, name, type, privateValue, parent_id) values (7, '销售部', 'Organization', null, 6);
insert into IME_GROUP (id, name, type, privateValue, parent_id) values (8, '技术部', 'Organization', null, 6);
insert into IME_GROUP (id, name, type, privateValue, parent_id) values (16, '应用', 'Applications', null, null);
insert into IME_GROUP (id, name, type, privateValue, parent_id) values (17, 'CRM', 'Application', '<Application uid="app-crm"/>', 16);
insert into IME_PRINCIPAL (id, name, loginId, password, state, group_id) values (1, '管理员', 'admin', 'admin123', 1, 6);
insert into IME_PRINCIPAL (id, name, loginId, password, state, group_id) values (2, '张三', 'zhangsan', '123456', 1, 7);
insert into IME_PRINCIPAL (id, name, loginId, password, state, group_id) values (3, '李四', 'lisi', '123456', 1, 8);
insert into IME_PRINCIPAL (id, name, loginId, password, state, group_id) values (4, '王五', 'wangwu', '123456', 2, 8);
insert into IME_PERMISSION (id, principalId, groupId, permissions) values (1, 1, 0, '$all permissions$');
insert into IME_PERMISSION (id, principalId, groupId, permissions) values (2, 2, 50, 'view,create');
insert into IME_PERMISSION (id, principalId, groupId, permissions) values (3, 3, 50, 'view,create,edit');

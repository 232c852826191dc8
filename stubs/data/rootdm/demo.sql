-- Demo data for the stand-in: domain, group tree, principals and their permissions.
-- Groups: 5-10 the organisation (9 with no principals of its own), 16 the applications (17 = CRM, app-crm).
insert into IME_DOMAIN (id, name) values (1, 'domain.example');
insert into IME_GROUP (id, name, type, privateValue, parent_id) values (5, '组织机构', 'Organization', null, null);
insert into IME_GROUP (id, name, type, privateValue, parent_id) values (6, '总部', 'Organization', null, 5);
insert into IME_GROUP (id, name, type, privateValue, parent_id) values (7, '销售部', 'Organization', null, 6);
insert into IME_GROUP (id, name, type, privateValue, parent_id) values (8, '技术部', 'Organization', null, 6);
insert into IME_GROUP (id, name, type, privateValue, parent_id) values (9, '市场部', 'Organization', null, 6);
insert into IME_GROUP (id, name, type, privateValue, parent_id) values (10, '推广组', 'Organization', null, 9);
insert into IME_GROUP (id, name, type, privateValue, parent_id) values (16, '应用', 'Applications', null, null);
insert into IME_GROUP (id, name, type, privateValue, parent_id) values (17, 'CRM', 'Application', '<Application uid="app-crm"/>', 16);
insert into IME_PRINCIPAL (id, name, loginId, password, state, group_id) values (1, '管理员', 'admin', 'admin123', 1, 6);
insert into IME_PRINCIPAL (id, name, loginId, password, state, group_id) values (2, '张三', 'zhangsan', '123456', 1, 7);
insert into IME_PRINCIPAL (id, name, loginId, password, state, group_id) values (3, '李四', 'lisi', '123456', 1, 8);
insert into IME_PRINCIPAL (id, name, loginId, password, state, group_id) values (4, '王五', 'wangwu', '123456', 2, 8);
insert into IME_PRINCIPAL (id, name, loginId, password, state, group_id) values (5, '赵六', 'zhaoliu', '123456', 1, 10);
insert into IME_PERMISSION (id, principalId, groupId, permissions) values (1, 1, 0, '$all permissions$');
insert into IME_PERMISSION (id, principalId, groupId, permissions) values (2, 2, 50, 'view,create');
insert into IME_PERMISSION (id, principalId, groupId, permissions) values (3, 3, 50, 'view,create,edit');
-- Dictionary types (20, 21) and their entries.
insert into IME_GROUP (id, name, type, privateValue, parent_id) values (20, 'CustomerLevel', 'DictionaryType', 'type=Number', null);
insert into IME_GROUP (id, name, type, privateValue, parent_id) values (21, 'Region', 'DictionaryType', 'type=String', null);
insert into IME_DICTIONARY (id, name, label, numberValue, stringValue, type_id) values (1, 'A', '重要', 1, null, 20);
insert into IME_DICTIONARY (id, name, label, numberValue, stringValue, type_id) values (2, 'B', '普通', 2, null, 20);
insert into IME_DICTIONARY (id, name, label, numberValue, stringValue, type_id) values (3, 'C', '一般', 3, null, 20);
insert into IME_DICTIONARY (id, name, label, numberValue, stringValue, type_id) values (4, 'north', '华北', null, 'north', 21);
insert into IME_DICTIONARY (id, name, label, numberValue, stringValue, type_id) values (5, 'south', '华南', null, 'south', 21);
-- Workshop nodes of the entities (nodeID), and their forms (type FormGroup).
insert into IME_GROUP (id, name, type, privateValue, parent_id) values (30, 'Customer', 'Entity', null, null);
insert into IME_GROUP (id, name, type, privateValue, parent_id) values (31, 'Industry', 'Entity', null, null);
insert into IME_GROUP (id, name, type, privateValue, parent_id) values (32, '行业表单', 'FormGroup', '<Form uid="form-industry"/>', 31);
insert into IME_GROUP (id, name, type, privateValue, parent_id) values (33, 'Contact', 'Entity', null, null);

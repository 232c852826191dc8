-- Demo data for the stand-in: the workshop node of the Leave entity and one leave already filed.
insert into IME_GROUP (id, name, type, privateValue, parent_id) values (34, 'Leave', 'Entity', null, null);
insert into E_Leave (id, reason, days, startDate, WF_State, WF_StateName, WF_ProcessName) values (1, '探亲', 3, TIMESTAMP '2026-01-05 00:00:00', 3, '已备案', '请假流程');
alter table E_Leave alter column id restart with 100;

-- 引用转关系：把引用属性（数据类型refer）的引用数据（res_reference）迁移为内置关系类型的关系实例。
-- 由RelationshipUpgrade在建立内置关系类型之后逐条执行：每条语句以行末的分号结束，commit行提交；出错的语句记录日志后跳过。
-- 重复执行时已迁移的引用不再迁移。

-- 引用属性编码到关系类型的映射，与ReferenceMap的缺省映射（coredb.referMap）一致，引用属性的所属配置项为关系的源；已有的映射保持不变
insert into res_refer_rs_type (attr_id, rs_type, direct)
select a.id, decode(lower(a.code),
		'belongto', 'ComponentOf',
		'belongtodevice', 'ComponentOf',
		'db', 'ComponentOf',
		'mw', 'ComponentOf',
		'downlinkdevice', 'DownlinkTo',
		'downlinkinterface', 'DownlinkTo',
		'downlinkport', 'DownlinkTo',
		'installedin', 'RunningOn',
		'os', 'RunningOn',
		'uplinkdevice', 'UplinkTo',
		'uplinkinterface', 'UplinkTo',
		'uplinkport', 'UplinkTo',
		'virtualcluster', 'VirtualizedBy'), 0
from res_attribute a
where a.datatype = 'refer'
and lower(a.code) in ('belongto', 'belongtodevice', 'db', 'mw', 'downlinkdevice', 'downlinkinterface', 'downlinkport', 'installedin', 'os', 'uplinkdevice', 'uplinkinterface', 'uplinkport', 'virtualcluster')
and not exists (select 1 from res_refer_rs_type t where t.attr_id = a.id);

-- 待迁移的关系：同一关系类型、源和目标的引用合并为一个关系，以其中最小的引用id为关系id；direct为1时引用的目标为关系的源
create table res_refer_rs_upgrade as
select min(r.id) id, rt.rs_type, decode(rt.direct, 1, r.targetid, r.sourceid) src, decode(rt.direct, 1, r.sourceid, r.targetid) dest
from res_reference r, res_refer_rs_type rt
where rt.attr_id = r.attr_id
and rt.rs_type in ('ComponentOf', 'HasMember', 'UplinkTo', 'DownlinkTo', 'RunningOn', 'Use', 'VirtualizedBy')
group by rt.rs_type, decode(rt.direct, 1, r.targetid, r.sourceid), decode(rt.direct, 1, r.sourceid, r.targetid);

-- 两端配置项须存在，已迁移的不再迁移
delete from res_refer_rs_upgrade u
where u.src not in (select o.id from res_object o)
or u.dest not in (select o.id from res_object o)
or u.id in (select o.id from res_object o);

-- 关系实例：标识与显示名按关系类型的表达式${id}生成（末尾chr(5)为自动生成标记），来源为upgrade系统的引用id
insert into res_object (id, class_id, id_int, sequence, identifier, displayname, create_time, update_time, status, old_status, apply_status)
select u.id, c.id, seq_res_object_id.nextval, 1, u.id || chr(5), u.id || chr(5), sysdate, sysdate, 'using', 'insert', '0'
from res_refer_rs_upgrade u, res_class c
where c.code = u.rs_type;

insert into res_object_real (id, class_id, id_int, sequence, identifier, displayname, update_time, change_status, apply_status)
select o.id, o.class_id, o.id_int, o.sequence, o.identifier, o.displayname, o.update_time, 'apply', o.apply_status
from res_object o
where o.id in (select u.id from res_refer_rs_upgrade u);

insert into res_object_source (srcsys, srcid, instance_id, update_time)
select 'upgrade', u.id, u.id, sysdate from res_refer_rs_upgrade u;

-- 各关系类型的实例表与实时表
insert into res_inst_ComponentOf (id, src, dest) select u.id, u.src, u.dest from res_refer_rs_upgrade u where u.rs_type = 'ComponentOf';
insert into res_real_ComponentOf (id, src, dest) select u.id, u.src, u.dest from res_refer_rs_upgrade u where u.rs_type = 'ComponentOf';
insert into res_inst_HasMember (id, src, dest) select u.id, u.src, u.dest from res_refer_rs_upgrade u where u.rs_type = 'HasMember';
insert into res_real_HasMember (id, src, dest) select u.id, u.src, u.dest from res_refer_rs_upgrade u where u.rs_type = 'HasMember';
insert into res_inst_UplinkTo (id, src, dest) select u.id, u.src, u.dest from res_refer_rs_upgrade u where u.rs_type = 'UplinkTo';
insert into res_real_UplinkTo (id, src, dest) select u.id, u.src, u.dest from res_refer_rs_upgrade u where u.rs_type = 'UplinkTo';
insert into res_inst_DownlinkTo (id, src, dest) select u.id, u.src, u.dest from res_refer_rs_upgrade u where u.rs_type = 'DownlinkTo';
insert into res_real_DownlinkTo (id, src, dest) select u.id, u.src, u.dest from res_refer_rs_upgrade u where u.rs_type = 'DownlinkTo';
insert into res_inst_RunningOn (id, src, dest) select u.id, u.src, u.dest from res_refer_rs_upgrade u where u.rs_type = 'RunningOn';
insert into res_real_RunningOn (id, src, dest) select u.id, u.src, u.dest from res_refer_rs_upgrade u where u.rs_type = 'RunningOn';
insert into res_inst_Use (id, src, dest) select u.id, u.src, u.dest from res_refer_rs_upgrade u where u.rs_type = 'Use';
insert into res_real_Use (id, src, dest) select u.id, u.src, u.dest from res_refer_rs_upgrade u where u.rs_type = 'Use';
insert into res_inst_VirtualizedBy (id, src, dest) select u.id, u.src, u.dest from res_refer_rs_upgrade u where u.rs_type = 'VirtualizedBy';
insert into res_real_VirtualizedBy (id, src, dest) select u.id, u.src, u.dest from res_refer_rs_upgrade u where u.rs_type = 'VirtualizedBy';

drop table res_refer_rs_upgrade;
commit;

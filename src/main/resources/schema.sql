-- CoreDB schema (H2 in MODE=Oracle stands in for Oracle). Applied at every start:
-- every statement must be idempotent (CREATE ... IF NOT EXISTS, CREATE OR REPLACE VIEW, MERGE INTO ... KEY).

-- == core: res_class, res_attribute, references, object sources (instance.templet/attribute/instanceStorage/objectSource/reference/referenceConf/templateRelation/audit) ==
-- templets and relationship types (Templet); path without the "Object/" prefix, relationship types under "Relationship/"
CREATE TABLE IF NOT EXISTS res_class (
	id varchar2(64) NOT NULL PRIMARY KEY,
	code varchar2(100) NOT NULL,
	short_code varchar2(50),
	name varchar2(200),
	path varchar2(1000) NOT NULL,
	descr varchar2(2000),
	sortidx number(10) DEFAULT 0,
	identifierexpr varchar2(1000),
	idexpr varchar2(1000),
	descexpr varchar2(1000),
	abstract number(1) DEFAULT 0,
	builtin number(1) DEFAULT 0,
	seqlastval number(10) DEFAULT 0,
	CONSTRAINT uk_res_class_code UNIQUE (code)
);
CREATE INDEX IF NOT EXISTS idx_res_class_path ON res_class (path);

-- attributes (AttributeBean); class_id = res_class.id; an attribute of class 'object' is public (a res_object column)
CREATE TABLE IF NOT EXISTS res_attribute (
	id varchar2(64) NOT NULL PRIMARY KEY,
	code varchar2(100) NOT NULL,
	name varchar2(200),
	descr varchar2(2000),
	datatype varchar2(50),
	builtin number(1) DEFAULT 0,
	default_value varchar2(2000),
	extendable number(1) DEFAULT 0,
	readonly number(1) DEFAULT 0,
	required number(1) DEFAULT 0,
	errmsgexpr varchar2(1000),
	minvalcount number(10) DEFAULT 1,
	maxvalcount number(10) DEFAULT 1,
	class_id varchar2(64) NOT NULL,
	params varchar2(4000),
	sortidx number(10) DEFAULT 0
);
CREATE INDEX IF NOT EXISTS idx_res_attribute_class ON res_attribute (class_id);

-- refer types (ReferType)
CREATE TABLE IF NOT EXISTS res_refer_type (
	id varchar2(64) NOT NULL PRIMARY KEY,
	name varchar2(200),
	impact_type number(2) DEFAULT 0,
	descr varchar2(2000),
	builtin number(1) DEFAULT 0,
	multi_value number(1) DEFAULT 0,
	reverse_name varchar2(200)
);

-- refer configuration of a refer attribute (ReferenceConf)
CREATE TABLE IF NOT EXISTS res_refer_conf (
	attr_id varchar2(64) NOT NULL,
	refer_type_id varchar2(64),
	target_type_id varchar2(64),
	direction varchar2(20),
	multi_value varchar2(10)
);
CREATE INDEX IF NOT EXISTS idx_res_refer_conf_attr ON res_refer_conf (attr_id);

-- references (ReferenceDataValueImpl); a refer attribute column holds res_reference.id
CREATE TABLE IF NOT EXISTS res_reference (
	id varchar2(64) NOT NULL,
	type_id varchar2(64),
	attr_id varchar2(64),
	sourceid varchar2(64),
	targetid varchar2(64)
);
CREATE INDEX IF NOT EXISTS idx_res_reference_id ON res_reference (id);
CREATE INDEX IF NOT EXISTS idx_res_reference_src ON res_reference (sourceid);
CREATE INDEX IF NOT EXISTS idx_res_reference_tgt ON res_reference (targetid);

-- references of real (not yet audited) instances, same columns as res_reference (RealModelInitialization.impRealRefer copies a.*)
CREATE TABLE IF NOT EXISTS res_reference_real_to_audited (
	id varchar2(64) NOT NULL,
	type_id varchar2(64),
	attr_id varchar2(64),
	sourceid varchar2(64),
	targetid varchar2(64)
);

-- real reference id <-> audited reference id (ReferenceMapping)
CREATE TABLE IF NOT EXISTS res_reference_mapping (
	realreferenceid varchar2(64) NOT NULL,
	auditedreferenceid varchar2(64),
	attr_id varchar2(64),
	ci_id varchar2(64)
);
CREATE INDEX IF NOT EXISTS idx_res_reference_mapping_r ON res_reference_mapping (realreferenceid);
CREATE INDEX IF NOT EXISTS idx_res_reference_mapping_a ON res_reference_mapping (auditedreferenceid);

-- refer attribute -> relationship type (CmdTool refer2rs); direct 1 = reversed
CREATE TABLE IF NOT EXISTS res_refer_rs_type (
	attr_id varchar2(64) NOT NULL PRIMARY KEY,
	rs_type varchar2(100),
	direct number(1) DEFAULT 0
);

-- model objects and the source system they were synchronised from (Exporter)
CREATE TABLE IF NOT EXISTS res_sync_source (
	object_code varchar2(100) NOT NULL,
	object_type varchar2(50) NOT NULL,
	owner_code varchar2(100),
	srcsys varchar2(100),
	srcdescr varchar2(2000)
);

-- source systems of an instance (cmdb.api.data.InstanceSource)
CREATE TABLE IF NOT EXISTS res_object_source (
	srcsys varchar2(100) NOT NULL,
	srcid varchar2(200),
	instance_id varchar2(64) NOT NULL,
	update_time timestamp
);
CREATE INDEX IF NOT EXISTS idx_res_object_source_inst ON res_object_source (instance_id);

-- audit records of CIs (AuditInfo)
CREATE TABLE IF NOT EXISTS res_audit_info (
	id varchar2(64),
	instance_id varchar2(64),
	oper_type varchar2(20),
	auditor_id varchar2(64),
	audit_time timestamp,
	descr varchar2(2000)
);
CREATE INDEX IF NOT EXISTS idx_res_audit_info_inst ON res_audit_info (instance_id);

-- builtin root templets: Object (id 'object', table RES_Object) and Relationship (root of the relationship types)
MERGE INTO res_class (id, code, name, path, descr, sortidx, identifierexpr, descexpr, abstract, builtin) KEY(id)
	VALUES ('object', 'Object', '配置项', 'Object', '所有配置项类型的根类型', 0, '${id}', '${id}', 1, 1);
MERGE INTO res_class (id, code, name, path, descr, sortidx, identifierexpr, descexpr, abstract, builtin) KEY(id)
	VALUES ('Relationship', 'Relationship', '关系', 'Relationship', '所有关系类型的根类型', 0, '${id}', '${id}', 1, 1);
-- source and target CI ids of a relationship, inherited by every relationship type
MERGE INTO res_attribute (id, code, name, descr, datatype, builtin, minvalcount, maxvalcount, class_id, sortidx) KEY(id)
	VALUES ('Relationship.src', 'src', '源', '关系的源配置项', 'directRefer', 1, 1, 1, 'Relationship', 0);
MERGE INTO res_attribute (id, code, name, descr, datatype, builtin, minvalcount, maxvalcount, class_id, sortidx) KEY(id)
	VALUES ('Relationship.dest', 'dest', '目标', '关系的目标配置项', 'directRefer', 1, 1, 1, 'Relationship', 1);
-- name of every CI and relationship (public: a column of RES_Object / RES_Object_Real; saveRelationship fills it)
MERGE INTO res_attribute (id, code, name, descr, datatype, builtin, minvalcount, maxvalcount, class_id, sortidx) KEY(id)
	VALUES ('Object.name', 'name', '名称', '配置项的名称', 'text', 1, 0, 1, 'object', 0);
-- instance tables of the Relationship root (res_inst_<code>/res_real_<code>, as createTable would make them)
CREATE TABLE IF NOT EXISTS res_inst_Relationship (id varchar2(64), src varchar2(64), dest varchar2(64));
CREATE TABLE IF NOT EXISTS res_real_Relationship (id varchar2(64), src varchar2(64), dest varchar2(64));

-- == instances: res_object, res_object_real, merge info, sequences (instance.instance) ==
-- audited instances (InstanceBean); every public attribute (attribute of class 'object') adds a column here.
-- identifier/displayname end with chr(5) when generated from the templet's expression; old_status holds the
-- change status (InstanceChangeStatus code) of the last change; apply_status holds the InstanceApplyStatus code as text
CREATE TABLE IF NOT EXISTS RES_Object (
	id varchar2(64) NOT NULL PRIMARY KEY,
	class_id varchar2(64) NOT NULL,
	id_int number(10) NOT NULL,
	sequence number(10) DEFAULT 0 NOT NULL,
	identifier varchar2(1000),
	displayname varchar2(1000),
	barcode varchar2(100),
	version varchar2(64),
	create_time timestamp,
	update_time timestamp,
	status varchar2(32),
	old_status varchar2(32),
	resids varchar2(4000),
	txtag varchar2(100),
	resource_change_person_id varchar2(100),
	apply_status varchar2(10),
	name varchar2(64)
);
CREATE INDEX IF NOT EXISTS idx_res_object_class ON RES_Object (class_id);
CREATE INDEX IF NOT EXISTS idx_res_object_identifier ON RES_Object (identifier);
CREATE INDEX IF NOT EXISTS idx_res_object_id_int ON RES_Object (id_int);
-- real (working) instances: every instance with its pending change; change_status is an InstanceChangeStatus code
CREATE TABLE IF NOT EXISTS RES_Object_Real (
	id varchar2(64) NOT NULL PRIMARY KEY,
	class_id varchar2(64) NOT NULL,
	id_int number(10) NOT NULL,
	sequence number(10) DEFAULT 0 NOT NULL,
	identifier varchar2(1000),
	displayname varchar2(1000),
	update_time timestamp,
	change_status varchar2(32),
	resource_change_person_id varchar2(100),
	apply_status varchar2(10),
	name varchar2(64)
);
CREATE INDEX IF NOT EXISTS idx_res_object_real_class ON RES_Object_Real (class_id);
CREATE INDEX IF NOT EXISTS idx_res_object_real_identifier ON RES_Object_Real (identifier);
-- RES_Object(_Real).id_int (getInstanceNextId); a real instance takes it at insert and keeps it when audited
CREATE SEQUENCE IF NOT EXISTS seq_res_object_id START WITH 1 INCREMENT BY 1;
-- instance merges (InstanceMergeInfo): one row per merge of src into tgt; a merge id is reused when the same pair merges again
CREATE TABLE IF NOT EXISTS res_inst_merge_info (
	merge_id varchar2(64) NOT NULL,
	src_inst_id varchar2(64) NOT NULL,
	src_inst_id_int number(10),
	tgt_inst_id varchar2(64) NOT NULL,
	merge_time timestamp
);
CREATE INDEX IF NOT EXISTS idx_res_inst_merge_src ON res_inst_merge_info (src_inst_id);
CREATE INDEX IF NOT EXISTS idx_res_inst_merge_tgt ON res_inst_merge_info (tgt_inst_id);
-- attribute values before a merge (AttributeValueMergeInfo), "v1$^$v2..." per attribute: the audited history
-- and its real copy (status insert/update until the merge is audited or discarded, then apply)
CREATE TABLE IF NOT EXISTS res_av_merge_info (
	merge_id varchar2(64) NOT NULL,
	attribute_id varchar2(64) NOT NULL,
	attribute_values clob,
	default_value varchar2(4000),
	status varchar2(16),
	CONSTRAINT pk_res_av_merge_info PRIMARY KEY (merge_id, attribute_id)
);
CREATE TABLE IF NOT EXISTS res_av_merge_info_real (
	merge_id varchar2(64) NOT NULL,
	attribute_id varchar2(64) NOT NULL,
	attribute_values clob,
	default_value varchar2(4000),
	status varchar2(16),
	CONSTRAINT pk_res_av_merge_info_real PRIMARY KEY (merge_id, attribute_id)
);

-- == relationship, cigroup, model version, procCIRelate, form, templetViewConf ==
-- relationship types (RelationshipTypeExt): one row per res_class row under "Relationship", same id
CREATE TABLE IF NOT EXISTS res_relationship_type (
	id varchar2(64) NOT NULL PRIMARY KEY,
	src_template_id varchar2(64) NOT NULL,
	dest_template_id varchar2(64) NOT NULL,
	display_type varchar2(64),
	cascade_delete_type number(2) DEFAULT 0 NOT NULL
);
CREATE INDEX IF NOT EXISTS idx_res_rstype_src ON res_relationship_type (src_template_id);
CREATE INDEX IF NOT EXISTS idx_res_rstype_dest ON res_relationship_type (dest_template_id);
-- the root type "Relationship" links Object to Object (kept as it is once present)
INSERT INTO res_relationship_type (id, src_template_id, dest_template_id, display_type, cascade_delete_type)
	SELECT r.id, o.id, o.id, '1', 0 FROM res_class r, res_class o
	WHERE r.id = 'Relationship' AND o.code = 'Object'
	AND NOT EXISTS (SELECT 1 FROM res_relationship_type t WHERE t.id = r.id);

-- CI navigation groups (CIGroup); path = parent path + "/" + code, roots have no "/"
CREATE TABLE IF NOT EXISTS res_cigroup (
	id varchar2(64) NOT NULL PRIMARY KEY,
	code varchar2(100),
	path varchar2(1000) NOT NULL,
	name varchar2(200),
	sort_idx number(10) DEFAULT 1,
	CONSTRAINT uk_res_cigroup_path UNIQUE (path)
);
-- group maps (CIGroupMap): filters, view/query columns and base class as XML; removed with their group
CREATE TABLE IF NOT EXISTS res_cigroup_map (
	id varchar2(64) NOT NULL PRIMARY KEY,
	cigroup_id varchar2(64) NOT NULL,
	xml clob,
	CONSTRAINT fk_res_cigroup_map_group FOREIGN KEY (cigroup_id) REFERENCES res_cigroup (id) ON DELETE CASCADE
);
CREATE INDEX IF NOT EXISTS idx_res_cigroup_map_group ON res_cigroup_map (cigroup_id);

-- model version (ModelVersion): at most one row, version_num "V<major>.<minor>.<revision>"
CREATE TABLE IF NOT EXISTS res_model_version (
	version_num varchar2(64) NOT NULL,
	descr varchar2(4000)
);

-- process object to CI relations (ProcCIRelate)
CREATE TABLE IF NOT EXISTS res_proc_ci_relate (
	id varchar2(64) NOT NULL PRIMARY KEY,
	proc_obj_id varchar2(64),
	res_id varchar2(64),
	traced_result_id varchar2(64)
);
CREATE INDEX IF NOT EXISTS idx_res_proc_ci_relate_proc ON res_proc_ci_relate (proc_obj_id);
CREATE INDEX IF NOT EXISTS idx_res_proc_ci_relate_res ON res_proc_ci_relate (res_id);

-- dynamic forms (DynaFormImpl); form_model is Base64 (GBK) of the form XML padded to 2001 chars
CREATE TABLE IF NOT EXISTS res_dyna_form (
	id varchar2(64) NOT NULL PRIMARY KEY,
	biz_module_id varchar2(64),
	name varchar2(200),
	form_model clob,
	modified_time date,
	default_form number(1) DEFAULT 0 NOT NULL,
	print_form number(1) DEFAULT 0 NOT NULL,
	builtin number(1) DEFAULT 0 NOT NULL
);
CREATE INDEX IF NOT EXISTS idx_res_dyna_form_module ON res_dyna_form (biz_module_id);

-- view configuration per templet (TempletViewConf); edit_form/view_form are Base64 (GBK) like form_model,
-- the attribute lists are "/"-separated attribute codes
CREATE TABLE IF NOT EXISTS res_templet_view_conf (
	templet_id varchar2(64) NOT NULL PRIMARY KEY,
	edit_form clob,
	view_form clob,
	query_attr varchar2(4000),
	res_list_attr varchar2(4000),
	global_sort_attr varchar2(4000)
);

-- == indicators ==
-- indicator types (PerfIndicatorType / StateIndicatorType); type 0 = state, 1 = perf (IndicatorTypeEnum)
CREATE SEQUENCE IF NOT EXISTS seq_res_indictor START WITH 1 INCREMENT BY 1;
CREATE TABLE IF NOT EXISTS res_indictor (
	id number(10) NOT NULL PRIMARY KEY,
	code varchar2(100) NOT NULL,
	name varchar2(200),
	unit varchar2(50),
	decimalsize number(2) DEFAULT 0,
	builtin number(1) DEFAULT 0,
	descr varchar2(2000),
	type number(1) NOT NULL,
	CONSTRAINT uk_res_indictor_code UNIQUE (code, type)
);
-- dictionary items of a state indicator type (StateIndicatorTypeDictItem)
CREATE TABLE IF NOT EXISTS res_indictor_dict (
	typeid number(10) NOT NULL,
	item_value varchar2(200) NOT NULL,
	name varchar2(200),
	CONSTRAINT pk_res_indictor_dict PRIMARY KEY (typeid, item_value)
);
-- perf indicator groups (PerfIndicatorTypeGroup); each group owns the tables RES_P_S_/RES_P_R_/RES_P_H_/RES_P_D_<code>
CREATE TABLE IF NOT EXISTS res_indictor_group (
	id varchar2(64) NOT NULL PRIMARY KEY,
	code varchar2(100) NOT NULL,
	name varchar2(200),
	builtin number(1) DEFAULT 0,
	descr varchar2(2000),
	CONSTRAINT uk_res_indictor_group_code UNIQUE (code)
);
-- members of a group; they go with the group when it is deleted
CREATE TABLE IF NOT EXISTS res_group_indictor_map (
	groupid varchar2(64) NOT NULL,
	indictorid number(10) NOT NULL,
	CONSTRAINT pk_res_group_indictor_map PRIMARY KEY (groupid, indictorid),
	CONSTRAINT fk_res_group_indictor_map FOREIGN KEY (groupid) REFERENCES res_indictor_group (id) ON DELETE CASCADE
);
-- state indicator types and perf groups bound to a templet (classid = res_class.id)
CREATE TABLE IF NOT EXISTS res_class_indictor_map (
	classid varchar2(64) NOT NULL,
	indictorid number(10) NOT NULL,
	CONSTRAINT pk_res_class_indictor_map PRIMARY KEY (classid, indictorid)
);
CREATE TABLE IF NOT EXISTS res_class_group_map (
	classid varchar2(64) NOT NULL,
	groupid varchar2(64) NOT NULL,
	CONSTRAINT pk_res_class_group_map PRIMARY KEY (classid, groupid)
);
-- ETL jobs per group (ETLMetaData): ktr_type MERGE/DELETE, time_span HOUR/DAY/REAL; group_code upper-case
CREATE TABLE IF NOT EXISTS res_etl_metadata (
	group_code varchar2(100) NOT NULL,
	ktr_type varchar2(20) NOT NULL,
	time_span varchar2(20) NOT NULL,
	src_table varchar2(100),
	trg_table varchar2(100),
	ktr_name varchar2(100),
	time_stamp timestamp,
	last_scheduled_time timestamp,
	CONSTRAINT pk_res_etl_metadata PRIMARY KEY (group_code, ktr_type, time_span)
);
-- state snapshot (current state per object and type) and state history (closed states); objectid = RES_Object.id_int
CREATE TABLE IF NOT EXISTS res_state_snap (
	objectid number(10) NOT NULL,
	typeid number(10) NOT NULL,
	state_value varchar2(200),
	last_value varchar2(200),
	first_time timestamp,
	last_time timestamp,
	state_count number(10) DEFAULT 1,
	descr varchar2(4000),
	CONSTRAINT pk_res_state_snap PRIMARY KEY (objectid, typeid)
);
CREATE TABLE IF NOT EXISTS res_state_real (
	objectid number(10) NOT NULL,
	typeid number(10) NOT NULL,
	state_value varchar2(200),
	last_value varchar2(200),
	first_time timestamp,
	last_time timestamp,
	state_count number(10) DEFAULT 1,
	descr varchar2(4000)
);
CREATE INDEX IF NOT EXISTS idx_res_state_real_obj ON res_state_real (objectid, typeid, first_time);

-- == bizcode ==
-- 字典：CODE_TYPE 'type' 为字典类型（树根，DS_BUSINESS_NAME 为其业务名，MODULE 为所属模块），
-- 'item' 为字典项（DS_BUSINESS_NAME 为所属字典类型的业务名，PARENT_ID 为上级字典项或字典类型）
CREATE TABLE IF NOT EXISTS ITIL_BIZCODE (
	ID VARCHAR2(64) NOT NULL PRIMARY KEY,
	PARENT_ID VARCHAR2(64),
	DS_BUSINESS_NAME VARCHAR2(200) NOT NULL,
	DS_CODE VARCHAR2(200),
	LABEL VARCHAR2(500),
	CODE_TYPE VARCHAR2(10) NOT NULL,
	MODULE VARCHAR2(200)
);
CREATE INDEX IF NOT EXISTS IDX_BIZCODE_BIZNAME ON ITIL_BIZCODE (DS_BUSINESS_NAME);
CREATE INDEX IF NOT EXISTS IDX_BIZCODE_PARENT ON ITIL_BIZCODE (PARENT_ID);

-- == beantrace ==
-- 版本追踪：对象的版本（STATUS 'A' 有效，'R' 已撤销）与版本中的属性（组合属性的子属性以 PARENT_ID、COMP_INDEX 挂在其下）
CREATE TABLE IF NOT EXISTS ITIL_TRACED_RESULT (
	ID VARCHAR2(64) NOT NULL PRIMARY KEY,
	BEAN_TYPE VARCHAR2(100) NOT NULL,
	BEAN_ID VARCHAR2(64) NOT NULL,
	VERSION VARCHAR2(64),
	OPER_TYPE VARCHAR2(50),
	AUDITOR_ID VARCHAR2(100),
	AUDITOR_NAME VARCHAR2(200),
	RECORDER_ID VARCHAR2(100),
	RECORDER_NAME VARCHAR2(200),
	TRUNK_TYPE VARCHAR2(100),
	TRUNK_ID VARCHAR2(100),
	RECORD_TIME TIMESTAMP,
	STATUS VARCHAR2(10) NOT NULL
);
CREATE INDEX IF NOT EXISTS IDX_TRACED_RESULT_BEAN ON ITIL_TRACED_RESULT (BEAN_TYPE, BEAN_ID);
CREATE TABLE IF NOT EXISTS ITIL_TRACED_PROPERTY (
	ID VARCHAR2(64) NOT NULL PRIMARY KEY,
	RESULT_ID VARCHAR2(64) NOT NULL,
	PARENT_ID VARCHAR2(64),
	COMP_INDEX NUMBER(10),
	PROP_ORDER NUMBER(10),
	NAME VARCHAR2(200),
	LABEL VARCHAR2(500),
	PROP_VALUE CLOB,
	DISPLAY_VALUE CLOB,
	IS_DYNAMIC NUMBER(1)
);
CREATE INDEX IF NOT EXISTS IDX_TRACED_PROPERTY_RESULT ON ITIL_TRACED_PROPERTY (RESULT_ID);

-- == attachedfile ==
-- 附件记录；文件存放在 coredb.attachfile.dir 下的 FILE_PATH。searchAttachFile(附件属性列, 文件名) 供附件属性的查询条件使用
CREATE TABLE IF NOT EXISTS ITIL_ATTACHEDFILE (
	ID VARCHAR2(64) NOT NULL PRIMARY KEY,
	FILE_NAME VARCHAR2(500),
	FILE_TYPE VARCHAR2(200),
	FILE_PATH VARCHAR2(1000) NOT NULL
);
CREATE FORCE ALIAS IF NOT EXISTS SEARCHATTACHFILE FOR 'com.callaria.component.attachedfile.AttachedFileFacadeImpl.searchAttachFile';
-- 旧附件组件的附件关联：配置项id、附件属性id、附件id；启动时ReconstructAttachFileDatataValueStrorage把它们合成附件属性值（WM_CONCAT）后删除
CREATE TABLE IF NOT EXISTS ITIL_ATTACHEDFILE_RELATION (
	RELATEID VARCHAR2(64),
	RELATETYPE VARCHAR2(64),
	ATTACHFILEID VARCHAR2(64)
);
-- Oracle的WM_CONCAT（逗号连接）：stubs/h2/WmConcat.java
CREATE AGGREGATE IF NOT EXISTS WM_CONCAT FOR 'h2.WmConcat';

-- == oracle dictionary views ==
-- Oracle dictionary views over H2's INFORMATION_SCHEMA (the Java's own SQL reads them; owner = the login user)
CREATE OR REPLACE VIEW user_tables AS
	SELECT t.table_name FROM information_schema.tables t
	WHERE t.table_schema = 'PUBLIC' AND t.table_type = 'BASE TABLE';
CREATE OR REPLACE VIEW all_tab_columns AS
	SELECT user owner, c.table_name, c.column_name,
		decode(c.data_type, 'CHARACTER VARYING', 'VARCHAR2', 'CHARACTER', 'CHAR', 'NUMERIC', 'NUMBER', 'DECFLOAT', 'NUMBER',
			'CHARACTER LARGE OBJECT', 'CLOB', 'BINARY LARGE OBJECT', 'BLOB', 'TIMESTAMP', 'DATE', c.data_type) data_type,
		nvl(c.character_maximum_length, c.numeric_precision) data_length,
		c.character_maximum_length char_length
	FROM information_schema.columns c
	WHERE c.table_schema = 'PUBLIC';

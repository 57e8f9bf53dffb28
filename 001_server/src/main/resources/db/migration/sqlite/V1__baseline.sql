-- The baseline schema of an Orknux database on SQLite: the tables of the entities in the build,
-- Spring Session's and db-scheduler's. Columns match the JPA mappings (ddl-auto=validate).

create table admin_workspace (
    reach_all boolean not null,
    updated_at timestamp not null,
    workspace_id integer not null,
    updated_by varchar(120) not null,
    primary key (workspace_id)
);

create table admin_workspace_reach (
    admin_workspace_id integer not null,
    workspace_id integer not null,
    primary key (admin_workspace_id, workspace_id)
);

create table admin_workspace_scope (
    admin_workspace_id integer not null,
    scope varchar(32) not null,
    primary key (admin_workspace_id, scope)
);

create table admin_workspace_tool (
    admin_workspace_id integer not null,
    tool varchar(32) not null,
    primary key (admin_workspace_id, tool)
);

create table agent_schedule (
    id integer primary key autoincrement,
    every_seconds integer,
    max_runs integer,
    runs integer not null,
    agent_id integer,
    created_at timestamp not null,
    finished_at timestamp,
    last_run_at timestamp,
    next_run_at timestamp,
    session_id integer not null,
    until_at timestamp,
    workspace_id integer not null,
    status varchar(16) not null,
    timezone varchar(64),
    outcome varchar(500),
    agent_name varchar(255) not null,
    cron varchar(255),
    note text not null
);

create table app_user (
    chat_avatar_shown boolean not null,
    chat_cost_shown boolean not null,
    chat_speed_shown boolean not null,
    email_chosen boolean not null,
    email_notifications boolean not null,
    resolved_admin boolean not null,
    id integer primary key autoincrement,
    last_modified_at timestamp not null,
    last_signed_in_at timestamp,
    user_type varchar(16) not null,
    language varchar(20),
    source varchar(40),
    time_zone varchar(64),
    last_modified_by varchar(120) not null,
    username varchar(120) not null unique,
    display_name varchar(200) not null,
    password_hash varchar(200),
    email varchar(320),
    resolved_roles varchar(2000)
);

create table app_user_role (
    role_id integer not null,
    user_id integer not null,
    primary key (role_id, user_id)
);

create table app_user_token (
    read_only boolean not null,
    created_at timestamp not null,
    id integer primary key autoincrement,
    last_used_at timestamp,
    user_id integer not null,
    token_hash varchar(64) not null unique,
    name varchar(200) not null,
    tools varchar(4000),
    workspaces varchar(4000)
);

create table box_port (
    id integer primary key autoincrement,
    container_port integer not null,
    host_port integer,
    created_at timestamp not null,
    decided_at timestamp,
    llm_session_id integer not null,
    tin_session_id integer not null,
    workspace_id integer not null,
    state varchar(16) not null,
    decided_by varchar(255),
    note text,
    reason text,
    requested_by varchar(255),
    url text
);

create table chat_answer_take (
    id integer primary key autoincrement,
    message_index integer not null,
    chat_session_id integer not null,
    taken_at timestamp not null,
    content text not null
);

create table chat_goal (
    id integer primary key autoincrement,
    iteration integer not null,
    max_iterations integer not null,
    chat_id integer,
    created_at timestamp not null,
    llm_session_id integer not null,
    reviewer_agent_id integer,
    reviewer_model_id integer not null,
    updated_at timestamp not null,
    workspace_id integer not null,
    status varchar(16) not null,
    started_by varchar(200) not null,
    condition text not null,
    goal text not null,
    last_feedback text,
    reviewer_instructions text
);

create table chat_turn (
    resumes integer not null,
    beat_at timestamp not null,
    chat_id integer not null,
    started_at timestamp not null,
    primary key (chat_id)
);

create table chat_widget (
    id integer primary key autoincrement,
    chat_session_id integer not null,
    created_at timestamp not null,
    updated_at timestamp not null,
    kind varchar(32) not null,
    label varchar(200) not null,
    created_by varchar(255) not null,
    state text not null
);

create table client_credential (
    id integer primary key autoincrement,
    created_at timestamp not null,
    last_used_at timestamp,
    client varchar(40) not null,
    credential_hash varchar(64) not null,
    username varchar(120) not null,
    name varchar(200) not null,
    authorities varchar(4000)
);

create table client_pairing_code (
    id integer primary key autoincrement,
    expires_at timestamp not null,
    code_hash varchar(64) not null,
    username varchar(120) not null,
    authorities varchar(4000)
);

create table client_use (
    id integer primary key autoincrement,
    first_seen timestamp not null,
    last_seen timestamp not null,
    kind varchar(16) not null,
    client varchar(64),
    version varchar(64),
    computer varchar(120),
    username varchar(120) not null,
    name varchar(200) not null
);

create table design_document (
    id integer primary key autoincrement,
    revision integer not null,
    catalog_id integer not null,
    created_at timestamp not null,
    updated_at timestamp not null,
    workspace_id integer not null,
    language varchar(10),
    margins varchar(10) not null,
    orientation varchar(10) not null,
    page_size varchar(10) not null,
    updated_via varchar(16),
    updated_turn varchar(64),
    name varchar(200) not null,
    content text not null,
    created_by varchar(255) not null,
    plain_text text not null,
    updated_by varchar(255) not null
);

create table design_document_image (
    id integer primary key autoincrement,
    document_id integer not null,
    artifact_id varchar(64) not null
);

create table design_image_job (
    id integer primary key autoincrement,
    feather integer,
    scale float,
    strength float,
    catalog_id integer,
    finished_at timestamp,
    image_id integer,
    model_id integer,
    requested_at timestamp not null,
    started_at timestamp,
    workspace_id integer not null,
    status varchar(20) not null,
    quality varchar(40),
    size varchar(40),
    style varchar(40),
    source_id varchar(80),
    mask_location varchar(1000),
    checkpoint varchar(255),
    model_name varchar(255) not null,
    name varchar(255),
    negative_prompt text,
    prompt text not null,
    reason text,
    requested_by varchar(255) not null,
    upscaler varchar(255)
);

create table design_image_layer (
    id integer primary key autoincrement,
    layer_order integer not null,
    picture boolean not null,
    visible boolean not null,
    size_bytes integer not null,
    workspace_id integer not null,
    image_id varchar(80) not null,
    location varchar(1000) not null,
    name varchar(255)
);

create table diagram_edge (
    id integer primary key autoincrement,
    from_at float,
    label_at float,
    position integer not null,
    to_at float,
    width integer,
    color varchar(7),
    diagram_id integer not null,
    from_side varchar(8),
    to_side varchar(8),
    end_end varchar(20),
    kind varchar(20) not null,
    line_style varchar(20),
    routing varchar(20),
    start_end varchar(20),
    edge_key varchar(64) not null,
    layer_key varchar(64),
    source_key varchar(64) not null,
    target_key varchar(64) not null,
    label text,
    points text
);

create table diagram_fetched (
    id integer primary key autoincrement,
    fetched_at timestamp not null,
    function_id integer not null,
    workspace_id integer not null,
    source varchar(2000) not null,
    body text,
    failed text
);

create table diagram_image (
    id integer primary key autoincrement,
    diagram_id integer not null,
    size_bytes integer not null,
    uploaded_at timestamp not null,
    workspace_id integer not null,
    content_type varchar(100) not null,
    location varchar(1000) not null,
    filename varchar(255) not null,
    uploaded_by varchar(255) not null
);

create table diagram_node (
    id integer primary key autoincrement,
    border_width integer,
    h integer not null,
    position integer not null,
    rotation integer,
    text_fit boolean,
    text_size integer,
    w integer not null,
    x integer not null,
    y integer not null,
    border_color varchar(7),
    color varchar(7),
    diagram_id integer not null,
    text_align varchar(8),
    text_valign varchar(8),
    kind varchar(20) not null,
    layer_key varchar(64),
    node_key varchar(64) not null,
    parent_key varchar(64),
    image text,
    label text not null,
    link text,
    notes text,
    source text
);

create table document_catalog (
    id integer primary key autoincrement,
    created_at timestamp not null,
    workspace_id integer not null,
    name varchar(120) not null,
    created_by varchar(255) not null
);

create table editor_ask (
    id integer primary key autoincrement,
    beat_at timestamp not null,
    created_at timestamp not null,
    finished_at timestamp,
    item_id integer not null,
    kind varchar(16) not null,
    status varchar(16) not null,
    user_id varchar(120) not null,
    error text,
    result text
);

create table error_record (
    id integer primary key autoincrement,
    at timestamp not null,
    execution_id integer,
    session_id integer,
    workspace_id integer not null,
    source varchar(16) not null,
    message TEXT not null,
    subject varchar(255) not null
);

create table installation_mail (
    port integer,
    id integer primary key autoincrement,
    last_modified_at timestamp not null,
    security varchar(16) not null check ((security in ('NONE','STARTTLS','SSL'))),
    last_modified_by varchar(120) not null,
    from_address varchar(320) not null,
    password varchar(4000),
    host varchar(255) not null,
    username varchar(255)
);

create table installation_setting (
    last_modified_at timestamp not null,
    last_modified_by varchar(120) not null,
    setting_key varchar(120) not null,
    setting_value varchar(4000),
    primary key (setting_key)
);

create table interaction_request (
    id integer primary key autoincrement,
    allows_text boolean not null,
    multiple boolean not null,
    chosen_at timestamp,
    created_at timestamp not null,
    llm_session_id integer not null,
    subject_id integer,
    workspace_id integer not null,
    chosen varchar(60),
    kind varchar(60) not null,
    answer_text text,
    asked_by varchar(255),
    chosen_by varchar(255),
    items text,
    options text not null,
    outcome text,
    question text not null
);

create table llm_session_note (
    id integer primary key autoincrement,
    session_id integer not null,
    written_at timestamp not null,
    written_by varchar(200) not null,
    note text not null
);

create table llm_session_store (
    is_binary boolean,
    attachment_id integer,
    session_id integer not null,
    temporary_file_id integer,
    name varchar(200) not null,
    content_type varchar(255),
    value text not null,
    primary key (session_id, name)
);

create table mcp_call (
    id integer primary key autoincrement,
    failed boolean not null,
    at timestamp not null,
    duration_ms integer not null,
    session_id integer not null,
    workspace_id integer not null,
    method varchar(100) not null,
    error varchar(500),
    arguments varchar(1000),
    tool varchar(255)
);

create table mcp_client_session (
    id integer primary key autoincrement,
    calls integer not null,
    ended_at timestamp,
    last_seen_at timestamp not null,
    started_at timestamp not null,
    token_id integer,
    workspace_id integer not null,
    ip_address varchar(64) not null,
    peer_address varchar(64),
    session_key varchar(64) not null,
    client_version varchar(100),
    user_agent varchar(500),
    client_name varchar(255),
    hostname varchar(255),
    token_name varchar(255),
    username varchar(255) not null
);

create table password_reset (
    created_at timestamp not null,
    expires_at timestamp not null,
    id integer primary key autoincrement,
    used_at timestamp,
    user_id integer not null,
    token_hash varchar(64) not null unique
);

create table person_usage (
    id integer primary key autoincrement,
    cost numeric(20,8) not null,
    unpriced boolean not null,
    at timestamp not null,
    cached_input_tokens integer not null,
    connection_id integer,
    input_tokens integer not null,
    model_id integer not null,
    output_tokens integer not null,
    session_id integer not null,
    workspace_id integer not null,
    source varchar(16) not null,
    person_key varchar(255) not null,
    person_name varchar(255)
);

create table plugin_library (
    id integer primary key autoincrement,
    position integer not null,
    plugin_id integer not null,
    path varchar(200) not null,
    source text not null
);

create table quick_chat_ask (
    id integer primary key autoincrement,
    cleared boolean not null,
    resumes integer not null,
    beat_at timestamp not null,
    created_at timestamp not null,
    finished_at timestamp,
    workspace_id integer not null,
    status varchar(16) not null,
    answered_by varchar(32),
    page_label varchar(500),
    page_path varchar(2000),
    error text,
    messages text not null,
    result text,
    user_id varchar(255) not null
);

create table research_mode (
    id integer primary key autoincrement,
    position integer not null,
    created_at timestamp not null,
    workflow_id integer,
    workspace_id integer not null,
    kind varchar(16) not null,
    name varchar(100) not null
);

create table role (
    builtin boolean not null,
    id integer primary key autoincrement,
    last_modified_at timestamp not null,
    last_modified_by varchar(120) not null,
    name varchar(120) not null unique,
    description varchar(1000)
);

create table role_match (
    role_id integer not null,
    group_name varchar(200) not null,
    primary key (role_id, group_name)
);

create table role_scope (
    role_id integer not null,
    scope varchar(16) not null,
    primary key (role_id, scope)
);

create table session_flag (
    id integer primary key autoincrement,
    severity integer not null,
    cleared_at timestamp,
    flagged_at timestamp not null,
    session_id integer not null,
    workspace_id integer not null,
    type varchar(32) not null,
    agent_name varchar(255) not null,
    cleared_by varchar(255),
    note TEXT not null
);

create table session_rating (
    id integer primary key autoincrement,
    score integer not null,
    at timestamp not null,
    connection_id integer,
    session_id integer not null,
    withdrawn_at timestamp,
    workspace_id integer not null,
    source varchar(16) not null,
    agent_name varchar(255) not null,
    person_key varchar(255) not null,
    person_name varchar(255),
    review TEXT
);

create table sheet (
    id integer primary key autoincrement,
    revision integer not null,
    catalog_id integer,
    created_at timestamp not null,
    updated_at timestamp not null,
    workspace_id integer not null,
    name varchar(200) not null,
    created_by varchar(255) not null,
    updated_by varchar(255) not null,
    workbook text not null
);

create table skill_catalog (
    id integer primary key autoincrement,
    created_at timestamp not null,
    workspace_id integer not null,
    created_by varchar(120) not null,
    name varchar(120) not null
);

create table temporary_file (
    id integer primary key autoincrement,
    is_binary boolean not null,
    created_at timestamp not null,
    expires_at timestamp not null,
    session_id integer not null,
    size integer not null,
    workspace_id integer not null,
    content_type varchar(255) not null,
    created_by varchar(255),
    filename varchar(255) not null
);

create table tin_session (
    id integer primary key autoincrement,
    agent_id integer,
    closed_at timestamp,
    created_at timestamp not null,
    last_used_at timestamp,
    llm_session_id integer not null,
    tin_id integer,
    workspace_id integer not null,
    tin_kind varchar(16) not null,
    status varchar(32) not null,
    agent_name varchar(255),
    remote_session_id varchar(255) not null,
    secret_variable_ids text,
    tin_name varchar(255) not null
);

create table tin_session_event (
    id integer primary key autoincrement,
    seq integer not null,
    tin_session_id integer not null,
    at varchar(64) not null,
    data varchar(255) not null,
    type varchar(255) not null
);

create table tin_session_output (
    id integer primary key autoincrement,
    truncated boolean not null,
    start_offset integer not null,
    tin_session_id integer not null,
    execution_id varchar(255) not null,
    text varchar(255) not null
);

create table wireframe (
    id integer primary key autoincrement,
    revision integer not null,
    catalog_id integer,
    created_at timestamp not null,
    updated_at timestamp not null,
    workspace_id integer not null,
    name varchar(200) not null,
    created_by varchar(255) not null,
    document text not null,
    updated_by varchar(255) not null
);

create table workspace (
    admin_workspace boolean not null,
    command_marker varchar(3),
    compaction_threshold_tokens integer,
    compaction_summary_tokens integer,
    script_timeout_seconds integer,
    task_turns integer,
    completion_model_default boolean not null,
    diagram_fetch_minutes integer,
    quick_chat_may_write boolean not null,
    quick_chat_model_any boolean not null,
    voice_barge_in_ms integer,
    voice_pause_ends_turn_ms integer,
    voice_speech_over_room_percent integer,
    voice_unattended_microphone_ms integer,
    completion_model_id integer,
    created_at timestamp not null,
    diagram_jira_connection_id integer,
    id integer primary key autoincrement,
    last_modified_at timestamp not null,
    quick_chat_model_id integer,
    speech_model_id integer,
    transcription_model_id integer,
    document_page_size varchar(16),
    companion_model_id integer,
    voice_speech_chunking varchar(16),
    created_by varchar(120) not null,
    last_modified_by varchar(120) not null,
    name varchar(200) not null unique,
    description varchar(2000)
);

create table workspace_admin_role (
    role_id integer not null,
    workspace_id integer not null,
    primary key (role_id, workspace_id)
);

create table workspace_admin_user (
    granted_at timestamp not null,
    workspace_id integer not null,
    granted_by varchar(120) not null,
    username varchar(120) not null,
    primary key (workspace_id, username)
);

create table workspace_audit (
    automated boolean not null,
    id integer primary key autoincrement,
    occurred_at timestamp not null,
    workspace_id integer,
    category varchar(16) not null,
    actor varchar(255) not null,
    message text not null
);

create table workspace_excluded_user (
    excluded_at timestamp not null,
    workspace_id integer not null,
    excluded_by varchar(120) not null,
    username varchar(120) not null,
    primary key (workspace_id, username)
);

create table workspace_issue_link (
    id integer primary key autoincrement,
    added_at timestamp not null,
    issue_id integer not null,
    added_by varchar(120) not null,
    title varchar(200),
    url varchar(2000) not null
);

create table workspace_issue_status (
    id integer primary key autoincrement,
    closed boolean not null,
    initial boolean not null,
    position integer not null,
    created_at timestamp not null,
    workspace_id integer not null,
    color varchar(32),
    key varchar(32) not null,
    label varchar(60) not null
);

create table workspace_role (
    role_id integer not null,
    workspace_id integer not null,
    primary key (role_id, workspace_id)
);

create table workspace_share (
    id integer primary key autoincrement,
    component_id integer not null,
    created_at timestamp not null,
    grantee_workspace_id integer not null,
    owner_workspace_id integer not null,
    kind varchar(32) not null,
    created_by varchar(255) not null
);
-- The built-in administrators' role: whoever holds it administers the installation (the desktop
-- app's account gets it; directory groups reach it through orknux.security.role-mapping or its matches).
insert into role (id, builtin, last_modified_at, last_modified_by, name, description)
values (1, 1, cast(strftime('%s', 'now') as integer) * 1000, 'system', 'Administrators', 'Administers this installation.');
insert into role_scope (role_id, scope) values (1, 'ADMIN');

-- Spring Session JDBC: the HTTP sessions of people signed in.

create table SPRING_SESSION (
    PRIMARY_ID char(36) not null,
    SESSION_ID char(36) not null,
    CREATION_TIME integer not null,
    LAST_ACCESS_TIME integer not null,
    MAX_INACTIVE_INTERVAL integer not null,
    EXPIRY_TIME integer not null,
    PRINCIPAL_NAME varchar(100),
    constraint SPRING_SESSION_PK primary key (PRIMARY_ID)
);

create unique index SPRING_SESSION_IX1 on SPRING_SESSION (SESSION_ID);
create index SPRING_SESSION_IX2 on SPRING_SESSION (EXPIRY_TIME);
create index SPRING_SESSION_IX3 on SPRING_SESSION (PRINCIPAL_NAME);

create table SPRING_SESSION_ATTRIBUTES (
    SESSION_PRIMARY_ID char(36) not null,
    ATTRIBUTE_NAME varchar(200) not null,
    ATTRIBUTE_BYTES blob not null,
    constraint SPRING_SESSION_ATTRIBUTES_PK primary key (SESSION_PRIMARY_ID, ATTRIBUTE_NAME),
    constraint SPRING_SESSION_ATTRIBUTES_FK foreign key (SESSION_PRIMARY_ID) references SPRING_SESSION (PRIMARY_ID) on delete cascade
);

-- db-scheduler: recurring and one-time tasks.

create table scheduled_tasks (
    task_name text not null,
    task_instance text not null,
    task_data blob,
    execution_time timestamp not null,
    picked boolean not null,
    picked_by text,
    last_success timestamp,
    last_failure timestamp,
    consecutive_failures integer,
    last_heartbeat timestamp,
    version integer not null,
    priority integer,
    primary key (task_name, task_instance)
);

create index execution_time_idx on scheduled_tasks (execution_time);
create index last_heartbeat_idx on scheduled_tasks (last_heartbeat);

-- Model providers, their models, the models' calls (for quotas and usage) and the sessions' timed calls.
create table llm_model (
    id integer primary key autoincrement,
    accept_retry_after boolean not null,
    answer_limit_minutes integer,
    cache_write_price numeric(20,8),
    cached_input_price numeric(20,8),
    context_window integer,
    enabled boolean not null,
    input_price numeric(20,8),
    output_price numeric(20,8),
    requests_per_minute integer,
    takes_negative_prompt boolean not null,
    throttle_requests_per_second float,
    throttle_tokens_per_second float,
    token_limit float,
    created_at timestamp not null,
    provider_id integer not null,
    edit_mask varchar(16),
    kind varchar(16) not null,
    reset_interval varchar(16),
    model_name varchar(255) not null,
    name varchar(255) not null
);

create table model_provider (
    id integer primary key autoincrement,
    tool_cap integer,
    created_at timestamp not null,
    last_modified_at timestamp not null,
    secret_variable_id integer,
    workspace_id integer not null,
    auth_method varchar(32) not null,
    chat_api varchar(32),
    type varchar(32) not null,
    endpoint varchar(1000) not null,
    secret varchar(4000),
    name varchar(255) not null
);

create table model_usage (
    id integer primary key autoincrement,
    at timestamp not null,
    cache_write_tokens integer not null,
    cached_input_tokens integer not null,
    input_tokens integer not null,
    model_id integer not null,
    output_tokens integer not null
);

create table session_model_call (
    id integer primary key autoincrement,
    generated_millis float,
    generated_per_second float,
    prompt_millis float,
    prompt_per_second float,
    at timestamp not null,
    cached_input_tokens integer not null,
    generated_tokens integer,
    input_tokens integer not null,
    millis integer not null,
    model_id integer not null,
    output_tokens integer not null,
    prompt_tokens integer,
    session_id integer not null
);

create table connection (
    id integer primary key autoincrement,
    created_at timestamp not null,
    last_modified_at timestamp not null,
    auth_type varchar(32) not null,
    type varchar(32) not null,
    url varchar(1000),
    description varchar(4000),
    secret varchar(4000),
    name varchar(255) not null,
    plugin_type varchar(255)
);

create table workspace_connection (
    id integer primary key autoincrement,
    grant_new_agents boolean not null,
    connection_id integer,
    created_at timestamp not null,
    workspace_id integer not null,
    auth_type varchar(32) not null,
    type varchar(32) not null,
    url varchar(1000),
    description varchar(4000),
    secret varchar(4000),
    name varchar(255) not null,
    plugin_type varchar(255)
);

create table mcp_server (
    id integer primary key autoincrement,
    reachable boolean,
    tool_count integer,
    created_at timestamp not null,
    last_checked_at timestamp,
    secret_variable_id integer,
    workspace_id integer not null,
    address varchar(1000) not null,
    check_detail varchar(4000),
    description varchar(4000),
    secret varchar(4000),
    name varchar(255) not null
);

-- Agent sessions: the sessions, their transcripts, frames, prompt lines and inboxes.
create table llm_session (
    spent_cost numeric(19,6) not null,
    spent_partly_unpriced boolean not null,
    created_at timestamp not null,
    id integer primary key autoincrement,
    parent_session_id integer,
    spent_cached_input_tokens integer not null,
    spent_input_tokens integer not null,
    spent_output_tokens integer not null,
    workspace_id integer not null,
    key_prefix varchar(100),
    session_key varchar(500) not null,
    title varchar(500),
    agent_details text,
    tools_found text
);

create table llm_session_event (
    unfinished boolean not null,
    at timestamp not null,
    id integer primary key autoincrement,
    millis integer,
    session_id integer not null,
    kind varchar(30) not null,
    revision varchar(40) not null,
    actor varchar(200) not null,
    content text,
    result text
);

create table llm_session_frame (
    hunting boolean not null,
    agent_id integer not null,
    agent_stamp integer not null,
    id integer primary key autoincrement,
    model_id integer not null,
    updated_at timestamp not null,
    seen_system text,
    seen_tools text not null,
    system_turn text,
    tools text not null
);

create table llm_session_prompt (
    chars integer not null,
    opening boolean not null,
    turn_no integer not null,
    created_at timestamp not null,
    id integer primary key autoincrement,
    session_id integer not null,
    through_event_id integer,
    message text not null
);

create table session_event (
    created_at timestamp not null,
    delivered_at timestamp,
    due_at timestamp not null,
    id integer primary key autoincrement,
    session_id integer not null,
    kind varchar(20) not null,
    note text not null
);

-- Chats, the thinking kept beside their answers, and their words in Spring AI's chat memory.

create table chat_session (
    pinned boolean not null,
    agent_id integer,
    created_at timestamp not null,
    id integer primary key autoincrement,
    last_message_at timestamp,
    llm_session_id integer,
    model_id integer,
    workspace_id integer not null,
    mode varchar(16),
    opened_in varchar(16),
    answered_by varchar(32),
    reasoning_effort varchar(32),
    conversation_id varchar(255) not null,
    reply_suggestions text,
    reply_suggestions_for text,
    title varchar(255),
    user_id varchar(255) not null
);

create table chat_message_thinking (
    message_index integer not null,
    chat_session_id integer not null,
    id integer primary key autoincrement,
    millis integer,
    thinking text not null
);

create table spring_ai_chat_memory (
    conversation_id text not null,
    content text not null,
    type text not null,
    timestamp integer not null,
    sequence_id integer not null
);

create index spring_ai_chat_memory_conversation_id_timestamp_idx on spring_ai_chat_memory (conversation_id, timestamp);

create index spring_ai_chat_memory_conversation_id_sequence_id_idx on spring_ai_chat_memory (conversation_id, sequence_id);

-- Agents with their grants, their own tools and skills; memories and their catalogs; variables and their catalogs.

create table agent (
    id integer primary key autoincrement,
    artifact_access boolean not null,
    enabled boolean not null,
    finish_access boolean not null,
    max_rounds integer,
    max_subagents_at_once integer,
    max_tools integer,
    may_ask_for_tools boolean not null,
    memory_share integer,
    orknux_access boolean not null,
    picture_link_access boolean not null,
    temporary boolean not null,
    created_by_agent_id integer,
    created_by_session_id integer,
    last_modified_at timestamp not null,
    model_id integer,
    workspace_id integer not null,
    chattiness varchar(16) not null,
    type varchar(16) not null,
    reasoning_effort varchar(32),
    icon varchar(64),
    last_modified_by varchar(120) not null,
    description varchar(1000),
    added_by varchar(255),
    name varchar(255) not null,
    system_prompt text
);

create table agent_asked_agent (
    position integer not null,
    agent_id integer not null,
    asked_agent_id integer not null,
    primary key (position, agent_id)
);

create table agent_box_label (
    position integer not null,
    agent_id integer not null,
    label varchar(255) not null,
    primary key (position, agent_id)
);

create table agent_connection (
    position integer not null,
    agent_id integer not null,
    connection_id integer not null,
    primary key (position, agent_id)
);

create table agent_creatable_model (
    position integer not null,
    agent_id integer not null,
    model_id integer not null,
    primary key (position, agent_id)
);

create table agent_delegated_tool (
    position integer not null,
    agent_id integer not null,
    tool varchar(255) not null,
    primary key (position, agent_id)
);

create table agent_granted_tool (
    position integer not null,
    agent_id integer not null,
    tool varchar(255) not null,
    primary key (position, agent_id)
);

create table agent_hidden_skill (
    position integer not null,
    agent_id integer not null,
    skill varchar(255) not null,
    primary key (position, agent_id)
);

create table agent_hidden_tool (
    position integer not null,
    agent_id integer not null,
    tool varchar(255) not null,
    primary key (position, agent_id)
);

create table agent_mcp_server (
    position integer not null,
    agent_id integer not null,
    server varchar(255) not null,
    primary key (position, agent_id)
);

create table agent_memory_catalog (
    position integer not null,
    agent_id integer not null,
    catalog varchar(255) not null,
    primary key (position, agent_id)
);

create table agent_required_skill (
    position integer not null,
    agent_id integer not null,
    skill varchar(255) not null,
    primary key (position, agent_id)
);

create table agent_required_tool (
    position integer not null,
    agent_id integer not null,
    tool varchar(255) not null,
    primary key (position, agent_id)
);

create table agent_secret_catalog (
    position integer not null,
    agent_id integer not null,
    catalog varchar(255) not null,
    primary key (position, agent_id)
);

create table agent_skill (
    id integer primary key autoincrement,
    enabled boolean not null,
    catalog_id integer not null,
    last_modified_at timestamp not null,
    workspace_id integer not null,
    last_modified_by varchar(120) not null,
    skill_key varchar(120) not null,
    description varchar(1000),
    content text not null,
    name varchar(255) not null
);

create table agent_skill_catalog (
    position integer not null,
    agent_id integer not null,
    catalog varchar(255) not null,
    primary key (position, agent_id)
);

create table agent_tool (
    id integer primary key autoincrement,
    enabled boolean not null,
    timeout_seconds integer,
    last_modified_at timestamp not null,
    workspace_id integer not null,
    language varchar(16) not null,
    name varchar(64) not null,
    last_modified_by varchar(120) not null,
    summary varchar(200),
    description varchar(2000),
    code text not null,
    input_schema text not null,
    typescript text
);

create table agent_tool_external (
    position integer not null,
    tool_id integer not null,
    variable_id integer not null,
    primary key (position, tool_id)
);

create table agent_tool_import (
    position integer not null,
    imported_id integer not null,
    tool_id integer not null,
    import_name varchar(64) not null,
    primary key (position, tool_id)
);

create table agent_tool_param (
    position integer not null,
    required boolean not null,
    object_id integer,
    tool_id integer not null,
    type varchar(16) not null,
    name varchar(64) not null,
    default_json text,
    primary key (position, tool_id)
);

create table agent_variable_catalog (
    position integer not null,
    agent_id integer not null,
    catalog varchar(255) not null,
    primary key (position, agent_id)
);

create table memory (
    id integer primary key autoincrement,
    catalog_id integer not null,
    created_at timestamp not null,
    last_modified_at timestamp not null,
    created_by varchar(120) not null,
    last_modified_by varchar(120) not null,
    content text not null,
    title varchar(255) not null
);

create table memory_catalog (
    id integer primary key autoincrement,
    is_default boolean not null,
    created_at timestamp not null,
    workspace_id integer not null,
    created_by varchar(120) not null,
    name varchar(120) not null
);

create table variable_catalog (
    id integer primary key autoincrement,
    created_at timestamp not null,
    workspace_id integer not null,
    created_by varchar(120) not null,
    name varchar(120) not null
);

create table workspace_variable (
    id integer primary key autoincrement,
    catalog_id integer not null,
    last_modified_at timestamp not null,
    workspace_id integer not null,
    element_type varchar(16),
    kind varchar(16) not null,
    type varchar(16) not null,
    custom_type varchar(120),
    last_modified_by varchar(120) not null,
    name varchar(120) not null,
    description varchar(1000),
    type_arguments varchar(1000),
    value text
);

create table chat_attachment (
    id integer primary key autoincrement,
    message_index integer,
    chat_session_id integer,
    size_bytes integer not null,
    workspace_id integer not null,
    audio_location varchar(1024),
    location varchar(1024) not null,
    content_type varchar(255) not null,
    filename varchar(255) not null,
    uploaded_by varchar(255) not null
);

create table temporary_file_part (
    file_id integer not null,
    part integer not null,
    bytes blob not null,
    primary key (file_id, part)
);

-- issue 18: workflows

create table workflow (
    hidden boolean not null,
    graph_revision integer not null,
    id integer primary key autoincrement,
    status varchar(16) not null,
    description varchar(500),
    name varchar(255) not null
);

create table workflow_edge (
    branch varchar(8),
    id integer primary key autoincrement,
    workflow_id integer not null,
    branch_option varchar(64),
    source_key varchar(64) not null,
    target_key varchar(64) not null
);

create table workspace_workflow (
    enabled boolean not null,
    id integer primary key autoincrement,
    workflow_id integer not null,
    workspace_id integer not null
);

create table workflow_node (
    enabled boolean not null,
    fallback_enabled boolean not null,
    positionx float not null,
    positiony float not null,
    repeat_times integer,
    retry_attempts integer,
    retry_backoff_seconds integer,
    retry_budget_seconds integer,
    retry_jitter float,
    retry_max_wait_seconds integer,
    retry_multiplier float,
    stream_output boolean,
    timeout_seconds integer,
    action_id integer,
    agent_id integer,
    called_workflow_id integer,
    condition_id integer,
    decision_model_id integer,
    id integer primary key autoincrement,
    image_model_id integer,
    object_id integer,
    output_object_id integer,
    trigger_id integer,
    workflow_id integer not null,
    kind varchar(16) not null,
    orientation varchar(16),
    shape varchar(16),
    node_key varchar(64) not null,
    output_node_key varchar(64),
    description varchar(1000),
    decision_spec text,
    icon varchar(255),
    image_quality varchar(255),
    image_size varchar(255),
    image_style varchar(255),
    name varchar(255) not null,
    no_label varchar(255),
    output_name varchar(255),
    yes_label varchar(255)
);

create table workflow_node_mapping (
    position integer not null,
    node_id integer not null,
    mode varchar(16) not null,
    source_node_key varchar(64),
    expression text not null,
    name varchar(255) not null,
    primary key (position, node_id)
);

create table workflow_publication (
    id integer primary key autoincrement,
    published_at timestamp not null,
    restored_from_id integer,
    workflow_id integer not null,
    graph text not null,
    published_by varchar(255) not null
);

create table workflow_execution (
    ran_draft boolean,
    finished_at timestamp,
    id integer primary key autoincrement,
    parent_execution_id integer,
    publication_id integer,
    started_at timestamp not null,
    started_from integer,
    workflow_id integer not null,
    workspace_id integer not null,
    status varchar(16) not null,
    trigger varchar(16) not null,
    carried text,
    error text,
    graph text not null,
    input text,
    started_by varchar(255),
    workflow_name varchar(255) not null
);

create table execution_step (
    attempts integer not null,
    bypassed boolean not null,
    cost numeric(19,8),
    retry_attempts integer,
    retry_backoff_seconds integer,
    retry_max_wait_seconds integer,
    retry_multiplier float,
    step_order integer not null,
    stream_output boolean,
    unpriced boolean not null,
    action_id integer,
    agent_id integer,
    branch varchar(8),
    called_workflow_id integer,
    child_execution_id integer,
    condition_id integer,
    decision_model_id integer,
    execution_id integer not null,
    finished_at timestamp,
    id integer primary key autoincrement,
    object_id integer,
    output_object_id integer,
    session_id integer,
    started_at timestamp,
    trigger_id integer,
    wait_until timestamp,
    kind varchar(16) not null,
    status varchar(16) not null,
    branch_key varchar(64),
    node_key varchar(64) not null,
    decision_spec text,
    error text,
    input text,
    mappings text,
    name varchar(255) not null,
    no_label varchar(255),
    output text,
    output_name varchar(255),
    yes_label varchar(255),
    retry_jitter float,
    retry_budget_seconds integer,
    repeat_times integer,
    timeout_seconds integer,
    repeats integer not null default 0
);

create table execution_log (
    execution_id integer not null,
    id integer primary key autoincrement,
    level varchar(8) not null,
    written_at timestamp not null,
    node_key varchar(64),
    text text not null
);


create table workflow_condition (
    negate boolean not null,
    function_id integer,
    id integer primary key autoincrement,
    workflow_id integer,
    workspace_id integer not null,
    type varchar(16) not null,
    value_check varchar(16),
    name varchar(120) not null,
    description varchar(1000)
);

create table workflow_condition_value (
    position integer not null,
    condition_id integer not null,
    value varchar(1000) not null,
    primary key (position, condition_id)
);

create table workflow_condition_member (
    position integer not null,
    condition_id integer not null,
    member_id integer not null,
    primary key (position, condition_id)
);

create table workflow_object (
    created_at timestamp not null,
    id integer primary key autoincrement,
    last_modified_at timestamp not null,
    plugin_id integer,
    workspace_id integer,
    created_by varchar(120) not null,
    last_modified_by varchar(120) not null,
    name varchar(120) not null,
    description varchar(1000)
);

create table workflow_object_property (
    position integer not null,
    object_id integer not null,
    ref_object_id integer,
    element_kind varchar(16),
    kind varchar(16) not null,
    name varchar(120) not null,
    description varchar(500),
    inline_properties text,
    primary key (position, object_id)
);

create table workflow_trigger (
    enabled boolean not null,
    auth_function_id integer,
    condition_id integer,
    connection_id integer,
    created_at timestamp not null,
    id integer primary key autoincrement,
    last_execution_id integer,
    last_fired_at timestamp,
    object_id integer,
    scheduled_up_to timestamp,
    workflow_id integer,
    workspace_id integer not null,
    auth_type varchar(16) not null,
    action varchar(32),
    last_outcome varchar(32),
    type varchar(32) not null,
    timezone varchar(64),
    cron varchar(120),
    name varchar(120) not null,
    webhook_path varchar(200),
    last_message varchar(1000),
    icon varchar(255),
    payload text
);

create table workflow_trigger_watch (
    connection_id integer not null,
    trigger_id integer not null,
    primary key (connection_id, trigger_id)
);


create table saved_artifact (
    hosted_image_id integer,
    hosted_wireframe_id integer,
    id integer primary key autoincrement,
    saved_at timestamp not null,
    size_bytes integer not null,
    workspace_id integer not null,
    name varchar(120) not null,
    description varchar(500) not null,
    location varchar(1024) not null,
    content_type varchar(255) not null,
    saved_by varchar(255) not null
);

-- issue 16: devices, command runs and background tasks
create table task (
    id integer primary key autoincrement,
    turns integer not null,
    agent_id integer not null,
    created_at timestamp not null,
    finished_at timestamp,
    issue_id integer,
    session_id integer,
    started_at timestamp,
    waiting_since timestamp,
    workspace_id integer not null,
    status varchar(16) not null,
    title varchar(200) not null,
    created_by varchar(255) not null,
    error text,
    prompt text not null,
    result text
);

create table task_picture (
    id integer primary key autoincrement,
    catalog_id integer,
    drawn_at timestamp not null,
    size_bytes integer not null,
    task_id integer not null,
    workspace_id integer not null,
    content_type varchar(100) not null,
    filename varchar(255) not null,
    location varchar(500) not null,
    prompt text
);

-- issue 20: documents and sheets

create table image_catalog (
    id integer primary key autoincrement,
    is_default boolean not null,
    created_at timestamp not null,
    workspace_id integer not null,
    name varchar(120) not null,
    created_by varchar(255) not null
);

create table sheet_catalog (
    id integer primary key autoincrement,
    is_default boolean not null,
    created_at timestamp not null,
    workspace_id integer not null,
    name varchar(120) not null,
    created_by varchar(255) not null
);

create table video_catalog (
    id integer primary key autoincrement,
    is_default boolean not null,
    created_at timestamp not null,
    workspace_id integer not null,
    name varchar(120) not null,
    created_by varchar(255) not null
);

create table wireframe_catalog (
    id integer primary key autoincrement,
    is_default boolean not null,
    created_at timestamp not null,
    workspace_id integer not null,
    name varchar(120) not null,
    created_by varchar(255) not null
);

-- issue 22: diagrams
create table diagram (
    id integer primary key autoincrement,
    revision integer not null,
    catalog_id integer not null,
    created_at timestamp not null,
    updated_at timestamp not null,
    workspace_id integer not null,
    agent_access varchar(10) not null,
    updated_via varchar(16),
    updated_turn varchar(64),
    name varchar(200) not null,
    created_by varchar(255) not null,
    description text,
    layers text,
    updated_by varchar(255) not null
);

create table diagram_catalog (
    id integer primary key autoincrement,
    created_at timestamp not null,
    workspace_id integer not null,
    name varchar(120) not null,
    created_by varchar(255) not null
);

-- issue 17: functions, actions and the script runner
create table workflow_action (
    id integer primary key autoincrement,
    timeout_seconds integer,
    condition_id integer,
    connection_id integer,
    function_id integer,
    last_modified_at timestamp not null,
    workspace_id integer not null,
    method varchar(16),
    type varchar(16) not null,
    connection_action varchar(32),
    subtype varchar(32) not null,
    name varchar(64) not null,
    last_modified_by varchar(120) not null,
    description varchar(2000),
    url varchar(2000),
    body text,
    headers text
);

create table workflow_action_mapping (
    position integer not null,
    action_id integer not null,
    argument varchar(64) not null,
    expression varchar(500) not null,
    primary key (position, action_id)
);

create table workflow_function (
    id integer primary key autoincrement,
    timeout_seconds integer,
    edited_at timestamp,
    last_modified_at timestamp not null,
    plugin_id integer,
    return_object_id integer,
    workspace_id integer,
    language varchar(16) not null,
    return_type varchar(16) not null,
    scope varchar(16) not null,
    name varchar(64) not null,
    edited_by varchar(120),
    last_modified_by varchar(120) not null,
    description varchar(2000),
    code text not null,
    typescript text
);

create table workflow_function_external (
    position integer not null,
    function_id integer not null,
    variable_id integer not null,
    primary key (position, function_id)
);

create table workflow_function_import (
    position integer not null,
    function_id integer not null,
    imported_id integer not null,
    import_name varchar(64) not null,
    primary key (position, function_id)
);

create table workflow_function_param (
    position integer not null,
    required boolean not null,
    function_id integer not null,
    object_id integer,
    type varchar(16) not null,
    name varchar(64) not null,
    default_json text,
    primary key (position, function_id)
);

-- issue 15: chat helpers (scratchpads, todos, watchers)
create table session_scratchpad (
    created_at timestamp not null,
    id integer primary key autoincrement,
    session_id integer not null,
    updated_at timestamp not null,
    name varchar(200) not null,
    description varchar(500),
    content_type varchar(255),
    content text not null
);

create table session_todo (
    done boolean not null,
    position integer not null,
    id integer primary key autoincrement,
    session_id integer not null,
    note text,
    text text not null
);

create table agent_watcher (
    agent_check_interval_seconds integer,
    checks integer not null,
    delay_seconds integer not null,
    interval_seconds integer not null,
    timeout_seconds integer not null,
    agent_id integer,
    created_at timestamp not null,
    ends_at timestamp not null,
    finished_at timestamp,
    id integer primary key autoincrement,
    last_checked_at timestamp,
    next_agent_check_at timestamp,
    next_check_at timestamp,
    session_id integer not null,
    workspace_id integer not null,
    condition_kind varchar(20) not null,
    status varchar(20) not null,
    description varchar(500),
    tool_result_path varchar(500) not null,
    agent_name varchar(255) not null,
    tool varchar(255) not null,
    arguments text not null,
    condition text not null,
    last_result text,
    note text,
    outcome text
);

-- issue 24: boxes

create table tin (
    id integer primary key autoincrement,
    created_at timestamp not null,
    last_modified_at timestamp not null,
    address varchar(1000) not null,
    token varchar(4000),
    label varchar(255),
    last_modified_by varchar(255) not null,
    name varchar(255) not null
);

-- issue 26: server updates
create table server_release (
    id integer primary key autoincrement,
    version varchar(64) not null,
    source varchar(16) not null,
    source_url text,
    size integer not null,
    sha256 varchar(64) not null,
    schema_version integer not null,
    schema_floor integer not null,
    stored_at varchar(40) not null,
    stored_by varchar(255) not null,
    state varchar(16) not null,
    boot_attempts integer not null,
    booted boolean not null,
    fallback_id integer,
    image_version varchar(64),
    failure text,
    held_back text
);

create table server_release_download (
    id integer primary key autoincrement,
    activate boolean not null,
    attempts integer not null,
    failed_in_row integer not null,
    resumed integer not null,
    bytes_per_second integer not null,
    finished_at timestamp,
    next_attempt_at timestamp,
    received integer not null,
    release_id integer,
    started_at timestamp not null,
    total integer,
    source varchar(16) not null,
    state varchar(16) not null,
    version varchar(64),
    failure TEXT,
    host varchar(255) not null,
    last_error TEXT,
    started_by varchar(255) not null,
    url TEXT not null
);

-- issue 19: issue tracker
create table workspace_issue_type (
    id integer primary key autoincrement,
    created_at timestamp not null,
    workspace_id integer not null,
    name varchar(60) not null
);

create table workspace_issue (
    id integer primary key autoincrement,
    number integer not null,
    created_at timestamp not null,
    last_comment_at timestamp,
    last_modified_at timestamp not null,
    type_id integer,
    workspace_id integer not null,
    assignee_kind varchar(16),
    assignee_id varchar(120),
    description text,
    last_modified_by varchar(120) not null,
    reporter varchar(120) not null,
    status varchar(32) not null,
    title varchar(200) not null
);

create table workspace_issue_label (
    issue_id integer not null,
    label varchar(60) not null,
    primary key (issue_id, label)
);

create table workspace_issue_comment (
    id integer primary key autoincrement,
    created_at timestamp not null,
    edited_at timestamp,
    issue_id integer not null,
    author varchar(120) not null,
    content text not null
);

create table workspace_issue_attachment (
    id integer primary key autoincrement,
    comment_id integer,
    issue_id integer not null,
    size integer not null,
    uploaded_at timestamp not null,
    workspace_id integer not null,
    content_type varchar(200) not null,
    filename varchar(255) not null,
    location varchar(500) not null,
    uploaded_by varchar(120) not null
);

create table workspace_issue_event (
    id integer primary key autoincrement,
    at timestamp not null,
    issue_id integer not null,
    kind varchar(24) not null,
    actor varchar(120) not null,
    became text,
    was text
);

create table workspace_issue_observer (
    id integer primary key autoincrement,
    added_at timestamp not null,
    issue_id integer not null,
    kind varchar(16) not null,
    observer_id varchar(120) not null,
    added_by varchar(120) not null
);

create table workspace_issue_relation (
    id integer primary key autoincrement,
    issue_id integer not null,
    linked_at timestamp not null,
    other_issue_id integer not null,
    kind varchar(16) not null,
    linked_by varchar(120) not null
);

create table recycle_bin (
    id integer primary key autoincrement,
    workspace_id integer not null,
    kind varchar(16) not null,
    original_id integer not null,
    original_catalog_id integer,
    name varchar(120) not null,
    deleted_at timestamp not null,
    deleted_by varchar(120) not null,
    snapshot text not null
);

create table component_revision (
    id integer primary key autoincrement,
    kind varchar(16) not null,
    workspace_id integer not null,
    component_id integer not null,
    name varchar(120) not null,
    saved_at timestamp not null,
    saved_by varchar(120) not null,
    recorded_at timestamp not null,
    snapshot text not null,
    door varchar(16)
);
create index component_revision_component on component_revision (kind, component_id);

-- issue 25: plugins, the marketplace and templates
create table plugin (
    id integer primary key autoincrement,
    plugin_key varchar(32) not null unique,
    name varchar(200) not null,
    filename varchar(255) not null,
    size_bytes float not null,
    api_version integer not null,
    sha256 varchar(64) not null,
    uploaded_at timestamp not null,
    uploaded_by varchar(120) not null,
    permissions_accepted_at timestamp,
    permissions_accepted_by varchar(120),
    enabled boolean not null,
    marketplace_key varchar(200),
    marketplace_version varchar(64),
    icon text,
    icon_dark text,
    summary varchar(2000),
    author varchar(200),
    version varchar(64),
    declared_functions text not null,
    declared_tools text not null,
    declared_actions text not null,
    declared_connection_types text not null,
    declared_skills text not null,
    declared_parameters text not null,
    declared_permissions text not null,
    declared_capabilities text not null,
    declared_types text not null default '[]'
);

create table plugin_code (
    plugin_id integer not null,
    source text not null,
    typescript text,
    primary key (plugin_id)
);

create table plugin_parameter_setting (
    id integer primary key autoincrement,
    plugin_id integer not null,
    workspace_id integer not null,
    name varchar(100) not null,
    literal varchar(4000),
    variable_id integer
);

create table component_template (
    id integer primary key autoincrement,
    name varchar(200) not null unique,
    description varchar(2000),
    content text not null,
    created_at timestamp not null,
    created_by varchar(120) not null,
    last_modified_at timestamp not null,
    last_modified_by varchar(120) not null
);

-- issue 21: design images
create table design_image (
    id integer primary key autoincrement,
    workspace_id integer not null,
    model_id integer,
    model_name varchar(255) not null,
    prompt text not null,
    size varchar(40),
    quality varchar(40),
    style varchar(40),
    filename varchar(255) not null,
    content_type varchar(100) not null,
    size_bytes integer not null,
    location varchar(1000) not null,
    drawn_by varchar(255) not null,
    drawn_at timestamp not null,
    name varchar(255),
    catalog_id integer,
    version_of varchar(80)
);

create table script_library (
    id integer primary key autoincrement,
    workspace_id integer not null,
    key varchar(64) not null,
    name varchar(214) not null,
    filename varchar(255) not null,
    code text not null,
    sha256 varchar(64) not null,
    format varchar(16) not null,
    registry_version varchar(64),
    parts text,
    uploaded_at timestamp not null,
    uploaded_by varchar(120) not null
);

create table workflow_function_library (
    position integer not null,
    function_id integer not null,
    library_id integer not null,
    import_name varchar(64) not null,
    primary key (position, function_id)
);

-- issue 23: research and the embedded capabilities
create table workspace_search (
    workspace_id integer,
    engine varchar(16) not null,
    api_key varchar(4000),
    api_key_variable_id integer,
    compose_answer boolean not null,
    last_modified_at timestamp,
    last_modified_by varchar(120),
    primary key (workspace_id)
);

create table research (
    id integer primary key autoincrement,
    workspace_id integer not null,
    question text not null,
    mode_id integer,
    mode_name varchar(100) not null,
    workflow_id integer not null,
    workflow_name varchar(255) not null,
    model_id integer,
    model_name varchar(255),
    language varchar(16) not null,
    output_format varchar(16) not null,
    sources text not null,
    use_web_search boolean not null,
    include_images boolean not null,
    review boolean not null,
    reviewer_model_id integer,
    reviewer_model_name varchar(255),
    planner_agent_id integer,
    planner_agent_name varchar(255),
    writer_agent_id integer,
    writer_agent_name varchar(255),
    reviewer_agent_id integer,
    reviewer_agent_name varchar(255),
    agent_mode varchar(16),
    review_rounds text,
    follow_ups text,
    follow_up_count integer,
    parent_research_id integer,
    status varchar(16) not null,
    execution_id integer,
    result text,
    progress text,
    found_sources text,
    found_images text,
    artifact_id integer,
    error text,
    started_by varchar(255) not null,
    started_at timestamp not null,
    finished_at timestamp,
    earlier_runs text
);

alter table workspace add column research_follow_ups integer;
alter table workspace add column research_review_rounds integer;

-- issue 18 (18a): IMAGE nodes' pictures, kept with their runs
create table execution_picture (
    id integer primary key autoincrement,
    catalog_id integer,
    drawn_at timestamp not null,
    execution_id integer not null,
    size_bytes integer not null,
    workspace_id integer not null,
    node_key varchar(64) not null,
    content_type varchar(100) not null,
    filename varchar(255) not null,
    location varchar(500) not null,
    prompt text
);

alter table execution_step add column image_model_id integer;
alter table execution_step add column image_size varchar(255);
alter table execution_step add column image_quality varchar(255);
alter table execution_step add column image_style varchar(255);

-- issue 21: design videos (ids never reused: a stopped video's worker may still write by its id)
create table design_video (
    id integer primary key autoincrement,
    workspace_id integer not null,
    model_id integer,
    model_name varchar(255) not null,
    prompt text not null,
    name varchar(255) not null,
    seconds integer,
    size varchar(40),
    frames integer,
    fps integer,
    width integer,
    height integer,
    seed integer,
    start_image_id varchar(80),
    requested_by varchar(255) not null,
    requested_at timestamp not null,
    started_at timestamp,
    finished_at timestamp,
    status varchar(20) not null,
    reason text,
    remote_id varchar(255),
    progress integer,
    filename varchar(255),
    content_type varchar(120),
    size_bytes integer,
    location varchar(1000),
    poster_location varchar(1000),
    poster_content_type varchar(120),
    duration_seconds float,
    version_of integer,
    upscaled_from integer,
    upscaler varchar(255),
    scale float,
    frames_done integer,
    frames_total integer,
    catalog_id integer
);

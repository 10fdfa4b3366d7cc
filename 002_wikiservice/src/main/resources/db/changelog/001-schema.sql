--liquibase formatted sql

--changeset wiki:001-schema
create table wiki (
    id uuid primary key,
    title text not null,
    description text not null,
    cover_image_document_id uuid,
    tenant_id uuid not null,
    modified_by bigint not null,
    approval_process_enabled boolean not null default false,
    writers_may_approve boolean not null default false,
    deletion_id uuid,
    created_at timestamp with time zone not null,
    updated_at timestamp with time zone not null
);
create index wiki_tenant_id on wiki (tenant_id);

create table chapter (
    id uuid primary key,
    wiki_id uuid not null,
    parent_id uuid not null,
    parent_type varchar(32) not null,
    title text not null,
    modified_by bigint not null,
    relative_position integer,
    deletion_id uuid,
    created_at timestamp with time zone not null,
    updated_at timestamp with time zone not null
);
create index chapter_wiki_id on chapter (wiki_id);
create index chapter_parent_id on chapter (parent_id);

create table article (
    id uuid primary key,
    wiki_id uuid not null,
    parent_id uuid not null,
    parent_type varchar(32) not null,
    editing_started_at timestamp with time zone,
    editing_started_by bigint,
    archive_id uuid,
    relative_position integer,
    deletion_id uuid,
    created_at timestamp with time zone not null,
    updated_at timestamp with time zone not null
);
create index article_wiki_id on article (wiki_id);
create index article_parent_id on article (parent_id);

create table article_version (
    id uuid primary key,
    version_number integer not null,
    article_id uuid not null,
    title text not null,
    content text not null,
    text_content text,
    is_draft boolean not null,
    modified_by bigint not null,
    approved_at timestamp with time zone,
    approved_by bigint,
    created_at timestamp with time zone not null,
    updated_at timestamp with time zone not null
);
create index article_version_article_id on article_version (article_id);

create table article_heading (
    id uuid not null,
    article_id uuid not null,
    text text not null,
    sort_order integer not null,
    created_at timestamp with time zone not null,
    updated_at timestamp with time zone not null,
    primary key (article_id, id)
);
create index article_heading_article_id on article_heading (article_id);

create table article_heading_migration_status (
    article_id uuid primary key,
    status varchar(32) not null,
    created_at timestamp with time zone not null,
    updated_at timestamp with time zone not null
);

create table approval_request (
    id uuid primary key,
    article_id uuid not null,
    draft_version_id uuid not null,
    requester bigint not null,
    approver bigint not null,
    rejected boolean not null,
    created_at timestamp with time zone not null,
    updated_at timestamp with time zone not null
);
create index approval_request_article_id on approval_request (article_id);

create table archive (
    id uuid primary key,
    item_type varchar(32) not null,
    item_id uuid not null,
    archived_at timestamp with time zone not null,
    archived_by bigint not null,
    created_at timestamp with time zone not null,
    updated_at timestamp with time zone not null
);

create table deletion (
    id uuid primary key,
    item_type varchar(32) not null,
    item_id uuid not null,
    deleted_at timestamp with time zone not null,
    deleted_by bigint not null
);

create table permission (
    id uuid primary key,
    wiki_id uuid not null,
    type varchar(32) not null,
    grantee_id varchar(255) not null,
    created_at timestamp with time zone not null,
    updated_at timestamp with time zone not null
);
create index permission_wiki_id on permission (wiki_id);

create table subscription (
    subscriber bigint not null,
    item_id uuid not null,
    item_type varchar(32) not null,
    subscription_state varchar(32) not null,
    created_at timestamp with time zone not null,
    updated_at timestamp with time zone not null,
    primary key (subscriber, item_id)
);

create table config (
    config_type varchar(64) not null,
    tenant_id uuid not null,
    config_value text not null,
    created_at timestamp with time zone not null,
    updated_at timestamp with time zone not null,
    primary key (config_type, tenant_id)
);

create table wiki_overview (
    id bigint primary key,
    sort varchar(32) not null,
    direction varchar(32) not null,
    display varchar(32) not null,
    created_at timestamp with time zone not null,
    updated_at timestamp with time zone not null
);

create table profile (
    id bigint primary key,
    email text,
    full_name text,
    first_name text,
    last_name text,
    profile_url text,
    image_url text,
    active boolean not null default true,
    blocked boolean not null default false,
    deleted boolean not null default false,
    created_at timestamp with time zone not null,
    updated_at timestamp with time zone not null
);

create table user_group (
    id uuid primary key,
    name text not null,
    tenant_id uuid not null,
    is_all_tenant_users_group boolean not null default false,
    created_at timestamp with time zone not null,
    updated_at timestamp with time zone not null
);

create table user_group_member (
    profile_id bigint not null,
    group_id uuid not null,
    created_at timestamp with time zone not null,
    updated_at timestamp with time zone not null,
    primary key (profile_id, group_id)
);

create table translation (
    id uuid primary key,
    item_id varchar(255) not null,
    field_id varchar(255) not null,
    language varchar(16) not null,
    text text not null,
    created_at timestamp with time zone not null,
    updated_at timestamp with time zone not null
);
create index translation_item_id on translation (item_id);

create table original_language (
    item_id varchar(255) primary key,
    language varchar(16) not null,
    created_at timestamp with time zone not null,
    updated_at timestamp with time zone not null
);

create table migration_status (
    migration varchar(64) primary key,
    status varchar(32) not null,
    created_at timestamp with time zone not null,
    updated_at timestamp with time zone not null
);

create table drive_file_migration (
    old_file_id varchar(255) primary key,
    new_file_id varchar(255),
    article_id uuid,
    created_at timestamp with time zone not null,
    updated_at timestamp with time zone not null
);

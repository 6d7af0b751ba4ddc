package com.solvolix.app.service

/** 角色库分析任务状态 */
enum class ActState { IDLE, QUEUED, RUNNING }

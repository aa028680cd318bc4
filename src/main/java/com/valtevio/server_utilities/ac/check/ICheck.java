package com.valtevio.server_utilities.ac.check;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/**
 * ICheck — 反作弊检测项统一接口 / Unified anti-cheat check interface.
 * <p>
 * 所有检测模块实现此接口，提供类型标识和多种事件回调。
 * All check modules implement this interface to provide type identity and event callbacks.
 * <p>
 * 事件回调默认为空操作，检测模块按需覆写。
 * Event callbacks default to no-ops; checks override only what they need.
 *
 * @see CheckType 检测类型枚举 / check type enum
 * @see CheckContext 检测上下文 / check context
 * @see CheckResult 检测结果 / check result
 */
public interface ICheck {

    /**
     * 返回此检测对应的类型标识。
     * Returns the type identifier for this check.
     */
    CheckType type();

    /** 是否响应每服 tick 回调。 / Whether this check responds to per-server-tick callbacks. */
    default boolean supportsTick() { return false; }
    /** 是否响应攻击动作回调。 / Whether this check responds to attack actions. */
    default boolean supportsAttack() { return false; }
    /** 是否响应方块破坏回调。 / Whether this check responds to block break callbacks. */
    default boolean supportsBlockBreak() { return false; }
    /** 是否响应方块放置回调。 / Whether this check responds to block place callbacks. */
    default boolean supportsBlockPlace() { return false; }
    /** 是否响应玩家加入回调。 / Whether this check responds to player join callbacks. */
    default boolean supportsJoin() { return false; }

    /**
     * 服 tick 回调。
     * 默认返回 PASS。
     * Per-server-tick callback. Defaults to PASS.
     */
    default CheckResult onTick(CheckContext ctx) {
        // Overriding onTick has no effect through CheckRegistry.withTick unless supportsTick also
        // returns true.
        return CheckResult.PASS;
    }

    /**
     * 攻击动作回调。
     * 默认返回 PASS。
     * Attack callback. Defaults to PASS.
     *
     * @param ctx    检测上下文 / check context
     * @param target 被攻击实体 / target entity
     * @return 检测结果 / check result
     */
    default CheckResult onAttack(CheckContext ctx, Entity target) {
        // Only checks whose supportsAttack returns true are listed by CheckRegistry.withAttack.
        return CheckResult.PASS;
    }

    /**
     * 方块破坏回调。
     * 默认返回 PASS。
     * Block-break callback. Defaults to PASS.
     *
     * @param ctx 检测上下文 / check context
     * @param pos 目标方块位置 / target block pos
     * @return 检测结果 / check result
     */
    default CheckResult onBlockBreak(CheckContext ctx, BlockPos pos) {
        // Only checks whose supportsBlockBreak returns true are listed by CheckRegistry.withBreak.
        return CheckResult.PASS;
    }

    /**
     * 方块放置回调。
     * 默认返回 PASS。
     * Block-place callback. Defaults to PASS.
     *
     * @param ctx 检测上下文 / check context
     * @param pos 目标方块位置 / target block pos
     * @return 检测结果 / check result
     */
    default CheckResult onBlockPlace(CheckContext ctx, BlockPos pos) {
        // Only checks whose supportsBlockPlace returns true are listed by CheckRegistry.withPlace.
        return CheckResult.PASS;
    }

    /**
     * 玩家加入回调。
     * 默认返回 PASS。
     * Player-join callback. Defaults to PASS.
     */
    default CheckResult onJoin(CheckContext ctx) {
        // Only checks whose supportsJoin returns true are listed by CheckRegistry.withJoin.
        return CheckResult.PASS;
    }
}

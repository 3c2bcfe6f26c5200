/*
 * Formats integers with one shared NumberFormat built from the default locale, so grouping follows
 * that locale.
 */
package com.brinodex.impl.instr.scope

import java.text.NumberFormat

/**
 * 数字格式化工具
 */
object NumberFormatUtil {
    private val formatter = NumberFormat.getInstance()
    
    /**
     * 格式化整数
     */
    fun formatInt(value: Int): String = formatter.format(value)
    
    /**
     * 格式化长整数
     */
    fun formatLong(value: Long): String = formatter.format(value)
}

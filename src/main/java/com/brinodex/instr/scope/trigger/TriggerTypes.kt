/*
 * Value types and enums for trigger settings, including the CAN and LIN serial triggers, and the
 * kinds of trigger change.
 */
package com.brinodex.instr.scope.trigger

/**
 * A baud rate, with whether it is a common preset or a custom value.
 */
data class BaudConfig(val rate: Long, val type: BaudType, val index: Int)

enum class BaudType { Common, Custom }

/** A bit pattern: [value], a [secondValue] for ranges, and the bits that count in [mask]. */
data class DataBitset(val value: Long, val secondValue: Long, val mask: Long)

/**
 * The CAN trigger's settings; every property is read-write, so each can be changed on its own.
 */
interface CanTriggerSettings {
    var inputType: CanInputType
    var samplePoint: Long
    var baud: BaudConfig
    var condition: Cancondition
    var conditionType: CanconditionType
    var conditionIDFormat: IDFormat
    var conditionIDData: DataBitset
    var byteLength: CanByteLength
    var dataData: DataBitset
}

enum class CanInputType { CAN_H, CAN_L }
/**
 * The same conditions as decode's CANWhen, with Start in place of FStart.
 */
enum class Cancondition { Start, RemoteID, DataID, RAndDID, IDAndData, AllErr, ACKErr, WrongF, OverLoad }
enum class CanconditionType { Data, Remote }
enum class IDFormat { Standard, Extended }
/**
 * Ordinal plus one matches the name, from One (ordinal 0) to Eight (ordinal 7).
 */
enum class CanByteLength { One, Two, Three, Four, Five, Six, Seven, Eight }
enum class LinCondition { Break, Sync, FrameID, IDAndData }
enum class Polarity { Positive, Negative }
enum class TimeCondition { LessThan, GreaterThan, Equal, NotEqual }
enum class ScopeTriggerCoupling { DC, AC }
enum class ScopeTriggerModifier { Auto, Normal }
enum class ScopeTriggerType { Edge, Pulse }
enum class SlopeType { Raise, Fall }
/**
 * The kinds of trigger change that subscribers can tell apart.
 */
enum class TriggerChangeType { Level, HoldOff, Time, Coupling, Source, Modifier, Single, Type }

/*
 * Enums for CAN and LIN serial decoding: change kinds, bus type, signal lines and the frame
 * conditions each bus matches.
 */
package com.brinodex.instr.scope.decode

/**
 * Names the decode setting that changed; the LIN and CAN groups mirror each other.
 */
enum class DecodeChangeType {
    All, Switch, BusType,
    LINSource, LINSType, LINWhen, LINID, LINData, LINBaud,
    CANSource, CANSType, CANWhen, CANID, CANData, CANBaud
}

enum class BusType { CAN, LIN }

/** Idle level of a LIN bus. */
enum class LINSType { High, Low }

/** CAN signal line. */
enum class CANSType { CAN_H, CAN_L, TX, RX }

enum class CANWhen { FStart, RemoteID, DataID, RAndDID, IDAndData, AllErr, ACKErr, WrongF, OverLoad }

enum class LINWhen { Sync, FrameID, IDAndData }

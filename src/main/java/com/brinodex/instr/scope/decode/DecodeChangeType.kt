package com.brinodex.instr.scope.decode

enum class DecodeChangeType {
    All, Switch, BusType,
    LINSource, LINSType, LINWhen, LINID, LINData, LINBaud,
    CANSource, CANSType, CANWhen, CANID, CANData, CANBaud
}

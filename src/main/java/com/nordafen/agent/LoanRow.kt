package com.nordafen.agent

/** One row of the loan-history page: a loan the customer asked for and where it stands. */
data class LoanRow(
    val id: Long,
    val state: String,
    val stateLabel: String,
    val asked: Int,
    val approved: Int?,
    val date: String,
    val reason: String?,    // why it was denied
    val paidOn: String?,    // when the money arrived
    val transferRef: String?, // the bank's transfer reference
)

package com.nordafen.agent

// A non-accounting user's view of what the management posted for them: the
// working-hours reminder and the monthly-salary reminder, kept apart, with the
// representative to contact, if any.
data class Working(
	val title: String,
	val text: String,
	val salaryTitle: String,
	val salaryText: String,
	val rep: Contact?,
	// Whether the daily name check is switched on.
	val nameCheck: Boolean,
)

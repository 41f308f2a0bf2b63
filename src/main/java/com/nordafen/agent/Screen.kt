package com.nordafen.agent

/** The screens of the agent app; navigation writes one of these into the screen state. */
enum class Screen {
    LOGIN, REGISTER, WORKING, HOME, UPLOAD, HOME_LOCATION, WORK, TICKETS, NEW_TICKET, CHAT,
    PROBLEM, REFER, NAME_FIX, LOANS, NUMBERS, SUPERVISOR, PLACE, OFFERS, BOOK,
}

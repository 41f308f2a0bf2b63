/*
 * Supplies every user-facing text of the agent app in Arabic or English. Each property and
 * function hands an Arabic text and an English text to pick, which returns one of them according
 * to the ar flag fixed at construction. The properties use custom getters with no backing field,
 * so each read runs pick again. Because ar is a val, one instance always answers in one language,
 * and switching language takes a new Tx. Functions with parameters put caller values into both
 * texts before picking, and several of them choose a wording by count. clock converts 24-hour
 * times for the work-question and monitoring texts, so the AM/PM marker matches the surrounding
 * language.
 */
package com.nordafen.agent

/**
 * Every string the agent app shows, in Arabic and English; [ar] picks the language.
 */
class Tx(val ar: Boolean) {

    /**
     * The caller evaluates both arguments before pick runs, so any interpolation or clock call
     * inside the unused text is still computed; pick only returns one of the two. With ar true the
     * first, Arabic, text is returned, otherwise the second. Every entry below passes its Arabic
     * text first, so swapping the order in one call would show that entry in the wrong language.
     */
    private fun pick(arabic: String, english: String): String = if (ar) arabic else english

    // Sign-in
    val appName get() = pick("\u0645\u0646\u062f\u0648\u0628 \u0637\u0631\u064a\u0642\u064a", "Tareeqy Agent")
    /**
     * welcome is the fixed sign-in greeting. hello, further down, is the dashboard greeting and
     * can carry the agent's name; keep both in mind when changing greeting wording.
     */
    val welcome get() = pick("\u0623\u0647\u0644\u0627\u064b \u0628\u064a\u0643 \u0641\u064a \u0637\u0631\u064a\u0642\u064a", "Welcome to Tareeqy")
    /**
     * Only the wording lives here: loginIntro tells the user which number to type, but Tx neither
     * checks nor looks up that number. mobileInvalid, near the end, states the format rule shown
     * when a number is rejected.
     */
    val loginIntro get() = pick(
        "\u0627\u0643\u062a\u0628 \u0631\u0642\u0645 \u0645\u0648\u0628\u0627\u064a\u0644\u0643 \u0627\u0644\u0644\u064a \u0633\u062c\u0644\u062a \u0628\u064a\u0647 \u0639\u0634\u0627\u0646 \u062a\u0631\u0641\u0639 \u0648\u0631\u0642\u0643 \u0648\u062a\u0639\u0631\u0641 \u0645\u064a\u0639\u0627\u062f \u0645\u0642\u0627\u0628\u0644\u062a\u0643.",
        "Type the mobile number you applied with to upload your papers and see your interview time."
    )
    val mobile get() = pick("\u0631\u0642\u0645 \u0627\u0644\u0645\u0648\u0628\u0627\u064a\u0644", "Mobile number")
    val signIn get() = pick("\u0627\u062f\u062e\u0644", "Sign in")

    /**
     * apply and register are separate entries with different wording, and registerHelp speaks of
     * registering. Neither refers to the other, so edit the one the screen actually reads.
     */
    val apply get() = pick("\u0642\u062f\u0651\u0645 \u062f\u0644\u0648\u0642\u062a\u064a", "Apply now")
    val register get() = pick("\u0633\u062c\u0651\u0644 \u062f\u0644\u0648\u0642\u062a\u064a", "Register now")
    val registerHelp get() = pick(
        "\u0644\u0648 \u0644\u0633\u0647 \u0645\u0627\u0642\u062f\u0645\u062a\u0634\u060c \u0633\u062c\u0651\u0644 \u062f\u0644\u0648\u0642\u062a\u064a \u0645\u0646 \u0647\u0646\u0627 \u0648\u0627\u0631\u0641\u0639 \u0648\u0631\u0642\u0643 \u0639\u0644\u0649 \u0637\u0648\u0644.",
        "If you have not applied yet, register now from here and upload your papers right away."
    )
    /**
     * Each feature has its own NeedsInternet text that names the blocked action (registering,
     * sending, saving the name, continuing, answering and so on). That way the message matches
     * what the user just tried.
     */
    val registerNeedsInternet get() = pick(
        "\u0627\u0644\u062a\u0633\u062c\u064a\u0644 \u0645\u062d\u062a\u0627\u062c \u0646\u062a.",
        "Registering needs the internet."
    )
    /**
     * workingButton and workingTitle hold identical texts in both languages. They are separate
     * properties so the button label and the screen title can be reworded independently.
     */
    val workingButton get() = pick(
        "\u0623\u0646\u0627 \u0634\u063a\u0627\u0644 \u0645\u0639 \u0637\u0631\u064a\u0642\u064a \u0628\u0627\u0644\u0641\u0639\u0644", "I already work with Tareeqy"
    )
    /**
     * Describes the path for someone already working whose number is not found: send your details,
     * then wait to be linked. workingIntro repeats those steps on the form and adds that sign-in
     * comes after linking.
     */
    val workingHelp get() = pick(
        "\u0644\u0648 \u0627\u0646\u062a \u0634\u063a\u0627\u0644 \u0645\u0639\u0627\u0646\u0627 \u0648\u0631\u0642\u0645\u0643 \u0645\u0634 \u0639\u0646\u062f\u0646\u0627\u060c \u0627\u0628\u0639\u062a\u0644\u0646\u0627 \u0628\u064a\u0627\u0646\u0627\u062a\u0643 \u0648\u062e\u062f\u0645\u0629 \u0627\u0644\u0645\u0646\u0627\u062f\u064a\u0628 \u0647\u062a\u0631\u0628\u0637\u0643.",
        "If you work with us and your number is not here, send us your details and the DA support team will link you."
    )
    val workingTitle get() = pick(
        "\u0623\u0646\u0627 \u0634\u063a\u0627\u0644 \u0645\u0639 \u0637\u0631\u064a\u0642\u064a \u0628\u0627\u0644\u0641\u0639\u0644", "I already work with Tareeqy"
    )
    val workingIntro get() = pick(
        "\u0627\u0643\u062a\u0628 \u0628\u064a\u0627\u0646\u0627\u062a\u0643 \u0648\u062e\u062f\u0645\u0629 \u0627\u0644\u0645\u0646\u0627\u062f\u064a\u0628 \u0647\u062a\u0631\u0627\u062c\u0639\u0647\u0627 \u0648\u062a\u0643\u0644\u0651\u0645\u0643. \u0628\u0639\u062f \u0645\u0627 \u064a\u0631\u0628\u0637\u0648\u0643 \u0627\u062f\u062e\u0644 \u0628\u0631\u0642\u0645\u0643.",
        "Type your details; the DA support team checks them and calls you. Once linked, sign in with your number."
    )
    /**
     * The form labels here (name, who you work with, hub) only partly match workingFill.
     * workingFill also names the mobile number and does not mention the hub.
     */
    val workingName get() = pick("\u0627\u0633\u0645\u0643", "Your name")
    val workingClient get() = pick("\u0634\u063a\u0627\u0644 \u0645\u0639 \u0645\u064a\u0646", "You work with")
    val workingHub get() = pick("\u0627\u0644\u0645\u062e\u0632\u0646", "Hub")
    val workingSend get() = pick("\u0627\u0628\u0639\u062a", "Send")
    val workingNeedsInternet get() = pick(
        "\u0645\u062d\u062a\u0627\u062c \u0646\u062a \u0639\u0634\u0627\u0646 \u062a\u0628\u0639\u062a.",
        "You need the internet to send."
    )
    /**
     * workingFill lists name, number and the employer choice together in one message. The check
     * that decides when to show it is not part of Tx.
     */
    val workingFill get() = pick(
        "\u0627\u0643\u062a\u0628 \u0627\u0633\u0645\u0643 \u0648\u0631\u0642\u0645\u0643 \u0648\u0627\u062e\u062a\u0627\u0631 \u0634\u063a\u0627\u0644 \u0645\u0639 \u0645\u064a\u0646.",
        "Type your name and number and choose who you work with."
    )
    /**
     * nameTitle, nameText and nameField all ask for the name in Arabic even when ar is false. The
     * English texts keep that requirement rather than asking for an English name.
     */
    val nameTitle get() = pick(
        "\u0627\u0643\u062a\u0628 \u0627\u0633\u0645\u0643 \u0628\u0627\u0644\u0639\u0631\u0628\u064a",
        "Type your name in Arabic"
    )
    val nameText get() = pick(
        "\u0627\u0643\u062a\u0628 \u0627\u0633\u0645\u0643 \u0628\u0627\u0644\u0639\u0631\u0628\u064a \u0632\u064a \u0627\u0644\u0628\u0637\u0627\u0642\u0629 \u2014 \u0645\u0631\u0629 \u0648\u0627\u062d\u062f\u0629 \u0628\u0633.",
        "Type your name in Arabic as on your ID \u2014 only once."
    )
    val nameField get() = pick("\u0627\u0633\u0645\u0643 \u0628\u0627\u0644\u0639\u0631\u0628\u064a", "Your name in Arabic")
    /**
     * nameSave and selfSave carry the same texts but are separate entries, so rewording one leaves
     * the other unchanged.
     */
    val nameSave get() = pick("\u0627\u062d\u0641\u0638", "Save")
    val nameNeedsInternet get() = pick(
        "\u0645\u062d\u062a\u0627\u062c \u0646\u062a \u0639\u0634\u0627\u0646 \u062a\u062d\u0641\u0638 \u0627\u0633\u0645\u0643.",
        "You need the internet to save your name."
    )
    /**
     * contactUs, contact and chatTab are three different labels. chatTab's English text, Talk to
     * us, is also quoted inside both chatNotifyBody texts, so renaming the tab means editing those
     * texts too.
     */
    val contactUs get() = pick("\u0643\u0644\u0651\u0645\u0646\u0627", "Contact us")

    // A null name leaves the label empty after the colon.
    fun repName(name: String?) = pick(
        "\u0645\u0633\u0624\u0648\u0644 \u0627\u0644\u062f\u0639\u0645 \u0628\u062a\u0627\u0639\u0643: " + (name ?: ""),
        "Your Support Rep: " + (name ?: "")
    )
    /**
     * repNone is the wording for when there is no rep to name. It refers to a number to call,
     * which Tx itself does not supply.
     */
    val repNone get() = pick(
        "\u0644\u0633\u0647 \u0645\u062d\u062f\u0634 \u0645\u0646 \u062e\u062f\u0645\u0629 \u0627\u0644\u0645\u0646\u0627\u062f\u064a\u0628 \u0627\u062a\u0639\u064a\u0651\u0646 \u0644\u064a\u0643 \u2014 \u0643\u0644\u0651\u0645 \u0627\u0644\u0631\u0642\u0645 \u062f\u0647.",
        "No Support Rep is set for you yet \u2014 call this number."
    )
    /**
     * fillRequired names two conditions in one message, starred boxes and agreeing to the terms,
     * so a single text covers either one being unmet.
     */
    val fillRequired get() = pick(
        "\u0643\u0645\u0651\u0644 \u0627\u0644\u062e\u0627\u0646\u0627\u062a \u0627\u0644\u0644\u064a \u0639\u0644\u064a\u0647\u0627 \u0646\u062c\u0645\u0629\u060c \u0648\u0648\u0627\u0641\u0642 \u0639\u0644\u0649 \u0627\u0644\u0634\u0631\u0648\u0637.",
        "Fill in the starred boxes and agree to the terms."
    )

    /**
     * waitingDate promises a notification. The title and body for that notification are
     * interviewSetTitle and interviewSetBody below.
     */
    val waitingDate get() = pick(
        "\u0645\u0648\u0638\u0641 \u0627\u0644\u062a\u0639\u0627\u0642\u062f\u0627\u062a \u0647\u064a\u062d\u062f\u062f \u0645\u064a\u0639\u0627\u062f \u0645\u0642\u0627\u0628\u0644\u062a\u0643 \u0642\u0631\u064a\u0628\u060c \u0648\u0647\u064a\u0648\u0635\u0644\u0643 \u0625\u0634\u0639\u0627\u0631.",
        "The hiring officer will set your interview date soon; you will get a notification."
    )

    // The notification that says an interview date was set.
    val interviewChannel get() = pick(
        "\u0645\u064a\u0639\u0627\u062f \u0627\u0644\u0645\u0642\u0627\u0628\u0644\u0629",
        "Interview date"
    )
    val interviewSetTitle get() = pick(
        "\u0627\u062a\u062d\u062f\u062f \u0645\u064a\u0639\u0627\u062f \u0645\u0642\u0627\u0628\u0644\u062a\u0643",
        "Your interview date is set"
    )

    /**
     * The three arguments go into the text unchanged: day, then date, then a dash and the window.
     * Tx does no date formatting, so the caller decides how each part looks. For example, with day
     * Sunday the English text begins "Your interview is on Sunday", followed by the date string
     * and the window.
     */
    fun interviewSetBody(day: String, date: String, window: String): String = pick(
        "\u0645\u0642\u0627\u0628\u0644\u062a\u0643 \u064a\u0648\u0645 $day $date \u2014 $window",
        "Your interview is on $day $date \u2014 $window"
    )
    /**
     * noInternet is for an offline view that falls back to the last saved copy. needInternet,
     * right below, covers sign-in, and its text only says the internet is needed, with no saved
     * copy offered.
     */
    val noInternet get() = pick(
        "\u0645\u0641\u064a\u0634 \u0646\u062a \u2014 \u0628\u062a\u0634\u0648\u0641 \u0622\u062e\u0631 \u0646\u0633\u062e\u0629 \u0627\u062a\u062d\u0645\u0644\u062a",
        "No internet \u2014 showing the last saved copy"
    )
    val needInternet get() = pick("\u0627\u0644\u062f\u062e\u0648\u0644 \u0645\u062d\u062a\u0627\u062c \u0646\u062a.", "Signing in needs the internet.")
    /**
     * failed carries no detail of what went wrong, so it suits any failure that has no more
     * specific text.
     */
    val failed get() = pick("\u062d\u0635\u0644\u062a \u0645\u0634\u0643\u0644\u0629. \u062c\u0631\u0651\u0628 \u062a\u0627\u0646\u064a.", "Something went wrong. Try again.")

    // PIN
    val pinSetupTitle get() = pick("\u0627\u0639\u0645\u0644 \u0631\u0642\u0645 \u0633\u0631\u064a", "Create a PIN")
    /**
     * pinSetupHelp and pinField both fix the PIN at 4 digits, and the help says it is typed twice.
     * If the PIN length changes, both entries need editing in both languages.
     */
    val pinSetupHelp get() = pick(
        "\u0627\u062e\u062a\u0627\u0631 \u0664 \u0623\u0631\u0642\u0627\u0645 \u062a\u0641\u062a\u0643\u0631\u0647\u0645 \u0648\u0627\u0643\u062a\u0628\u0647\u0645 \u0645\u0631\u062a\u064a\u0646. \u0647\u062a\u0643\u062a\u0628\u0647 \u0643\u0644 \u0645\u0631\u0629 \u062a\u062f\u062e\u0644.",
        "Choose 4 digits you will remember and type them twice. You will type them every time you sign in."
    )
    val pinEnterTitle get() = pick("\u0627\u0643\u062a\u0628 \u0631\u0642\u0645\u0643 \u0627\u0644\u0633\u0631\u064a", "Type your PIN")
    val pinField get() = pick("\u0627\u0644\u0631\u0642\u0645 \u0627\u0644\u0633\u0631\u064a (\u0664 \u0623\u0631\u0642\u0627\u0645)", "PIN (4 digits)")
    val pinAgainField get() = pick("\u0627\u0643\u062a\u0628 \u0627\u0644\u0631\u0642\u0645 \u0627\u0644\u0633\u0631\u064a \u062a\u0627\u0646\u064a", "Type the PIN again")
    /**
     * pinMismatch only words the outcome; comparing the two PIN entries happens wherever this text
     * is shown.
     */
    val pinMismatch get() = pick(
        "\u0627\u0644\u0631\u0642\u0645\u064a\u0646 \u0645\u0634 \u0632\u064a \u0628\u0639\u0636. \u0627\u0643\u062a\u0628\u0647\u0645 \u062a\u0627\u0646\u064a.",
        "The two PINs are not the same. Type them again."
    )
    val pinForgot get() = pick("\u0646\u0633\u064a\u062a \u0627\u0644\u0631\u0642\u0645\u061f", "Forgot your PIN?")
    /**
     * The text offers no self-service reset: it sends the user to Customer Service by call or
     * WhatsApp. The pinCall and pinWhatsapp buttons below carry those two labels.
     */
    val pinForgotHelp get() = pick(
        "\u0643\u0644\u0651\u0645 \u0645\u0648\u0638\u0641 \u062e\u062f\u0645\u0629 \u0627\u0644\u0639\u0645\u0644\u0627\u0621 \u0628\u062a\u0627\u0639\u0643 (\u0645\u0643\u0627\u0644\u0645\u0629 \u0623\u0648 \u0648\u0627\u062a\u0633\u0627\u0628) \u0648\u0647\u0648 \u0647\u064a\u0631\u062c\u0651\u0639\u0644\u0643 \u062a\u0639\u0645\u0644 \u0631\u0642\u0645 \u062c\u062f\u064a\u062f.",
        "Call or WhatsApp your Customer Service person; they will let you create a new one."
    )
    /**
     * pinCall, pinWhatsapp and pinBack repeat the texts of call, whatsapp and back further down.
     * Each is its own property, so changing one does not change its twin.
     */
    val pinCall get() = pick("\u0627\u062a\u0635\u0644", "Call")
    val pinWhatsapp get() = pick("\u0648\u0627\u062a\u0633\u0627\u0628", "WhatsApp")
    val pinBack get() = pick("\u0631\u062c\u0648\u0639", "Back")
    // The label names the other language, the one a tap switches to.
    val language get() = pick("English", "\u0639\u0631\u0628\u064a")

    // Dashboard
    // Without a name the greeting stays generic.
    fun hello(name: String?) = if (name.isNullOrBlank())
        /**
         * isNullOrBlank treats a name made only of spaces as absent, so such a value gets the
         * plain greeting instead of a greeting followed by spaces. Any other name is placed after
         * the greeting unchanged.
         */
        pick("\u0623\u0647\u0644\u0627\u064b \u0628\u064a\u0643", "Hello")
    else
        pick("\u0623\u0647\u0644\u0627\u064b $name", "Hello $name")
    val yourMobile get() = pick("\u0645\u0648\u0628\u0627\u064a\u0644\u0643", "Your mobile")
    val interview get() = pick("\u0645\u064a\u0639\u0627\u062f \u0627\u0644\u0645\u0642\u0627\u0628\u0644\u0629", "Interview")
    /**
     * noInterview promises a call, while waitingDate promises a notification. These are two
     * different wordings for the state where no interview time has been set yet.
     */
    val noInterview get() = pick(
        "\u0644\u0633\u0647 \u0645\u0641\u064a\u0634 \u0645\u064a\u0639\u0627\u062f \u0645\u0642\u0627\u0628\u0644\u0629 \u2014 \u0647\u0646\u0643\u0644\u0645\u0643 \u0642\u0631\u064a\u0628",
        "No interview time yet \u2014 we will call you soon"
    )
    val mustUpload get() = pick(
        "\u0644\u0627\u0632\u0645 \u062a\u062e\u0644\u0651\u0635 \u0631\u0641\u0639 \u0648\u0631\u0642\u0643 \u0642\u0628\u0644 \u064a\u0648\u0645 \u0627\u0644\u0645\u0642\u0627\u0628\u0644\u0629",
        "Finish uploading your papers before the interview day"
    )
    /**
     * timeLeft is a label only; the remaining time itself is formatted by countdown.
     * deadlinePassed is worded for the case where no time is left.
     */
    val timeLeft get() = pick("\u0641\u0627\u0636\u0644 \u0639\u0644\u0649 \u0622\u062e\u0631 \u0645\u064a\u0639\u0627\u062f \u0644\u0644\u0631\u0641\u0639", "Time left to upload")
    val deadlinePassed get() = pick(
        "\u0622\u062e\u0631 \u0645\u064a\u0639\u0627\u062f \u0644\u0644\u0631\u0641\u0639 \u0639\u062f\u0651\u0649 \u2014 \u0627\u0631\u0641\u0639 \u0648\u0631\u0642\u0643 \u062f\u0644\u0648\u0642\u062a\u064a",
        "The upload deadline has passed \u2014 upload your papers now"
    )
    /**
     * The check mark in allUploaded is written as an escape in both languages and appears in the
     * returned string as a character.
     */
    val allUploaded get() = pick(
        "\u0648\u0631\u0642\u0643 \u0643\u0627\u0645\u0644 \u2705 \u2014 \u0647\u0627\u062a \u0627\u0644\u0623\u0635\u0648\u0644 \u0645\u0639\u0627\u0643 \u064a\u0648\u0645 \u0627\u0644\u0645\u0642\u0627\u0628\u0644\u0629",
        "Your papers are complete \u2705 \u2014 bring the originals on the interview day"
    )
    val office get() = pick("\u0645\u0643\u0627\u0646 \u0627\u0644\u0645\u0642\u0627\u0628\u0644\u0629", "Interview place")
    val openLocation get() = pick("\u0627\u0641\u062a\u062d \u0627\u0644\u0644\u0648\u0643\u064a\u0634\u0646", "Open the location")
    /**
     * locationLocked, locationArrived and locationArrivedText describe one rule: the interview
     * address arrives only after every paper is uploaded. Tx states the rule in words; it neither
     * tracks uploads nor hides the address.
     */
    val locationLocked get() = pick(
        "\u0627\u0631\u0641\u0639 \u0648\u0631\u0642\u0643 \u0643\u0644\u0647 \u0641\u064a \u062a\u0637\u0628\u064a\u0642 \u0645\u0646\u062f\u0648\u0628 \u0637\u0631\u064a\u0642\u064a \u0648\u0647\u064a\u0648\u0635\u0644\u0643 \u0639\u0646\u0648\u0627\u0646 \u0627\u0644\u0645\u0642\u0627\u0628\u0644\u0629 \u0639\u0644\u0649 \u0637\u0648\u0644",
        "Upload all your papers in the Tareeqy Agent app and you will get the interview address right away"
    )
    val locationArrived get() = pick(
        "\u0639\u0646\u0648\u0627\u0646 \u0627\u0644\u0645\u0642\u0627\u0628\u0644\u0629 \u0648\u0635\u0644\u0643 \u2705",
        "Your interview address is here \u2705"
    )
    /**
     * This pair uses plain Arabic characters rather than escapes, as many later entries do. Both
     * forms compile to the same kind of string, provided the source keeps its UTF-8 encoding.
     */
    val locationArrivedText get() = pick(
        "ورقك وصل كله. افتح التطبيق وشوف مكان المقابلة واللوكيشن.",
        "All your papers arrived. Open the app to see the interview place and location."
    )
    /**
     * name goes in after the colon unchanged. Unlike repName, the parameter is non-null, so there
     * is no empty fallback here.
     */
    fun hub(name: String) = pick("\u0647\u062a\u0634\u062a\u063a\u0644 \u0641\u064a: $name", "You will work at: $name")
    val papers get() = pick("\u0648\u0631\u0642\u0643", "Your papers")
    val upload get() = pick("\u0627\u0631\u0641\u0639 \u0648\u0631\u0642\u0643", "Upload your papers")

    val flowTitle get() = pick("\u0645\u0642\u0627\u0628\u0644\u062a\u0643", "Your interview")
    val flowContinue get() = pick("\u0643\u0645\u0651\u0644", "Continue")
    /**
     * Both texts quote the Continue button by name between guillemets, and flowWaitingNote below
     * quotes it the same way. Those quotes must match flowContinue, so rename all three together.
     */
    val flowContinueHelp get() = pick(
        "\u0627\u0631\u0641\u0639 \u0648\u0631\u0642\u0643 \u0643\u0644\u0647 \u0648\u0628\u0639\u062f\u064a\u0646 \u062f\u0648\u0633 \u00ab\u0643\u0645\u0651\u0644\u00bb \u0639\u0644\u0634\u0627\u0646 \u062a\u0623\u0643\u0651\u062f \u0645\u0642\u0627\u0628\u0644\u062a\u0643.",
        "Upload all your papers, then press \u00abContinue\u00bb to confirm your interview."
    )
    /**
     * flowMissing ends with a colon because a list of missing papers follows it.
     * papersMissingList, near the end, builds a similar line with its own prefix and the list
     * included.
     */
    val flowMissing get() = pick("\u0646\u0627\u0642\u0635:", "Still missing:")
    val flowNeedsInternet get() = pick(
        "\u0645\u062d\u062a\u0627\u062c \u0646\u062a \u0639\u0634\u0627\u0646 \u062a\u0643\u0645\u0651\u0644.",
        "You need the internet to continue."
    )

    val selfAccount get() = pick("\u062d\u0633\u0627\u0628\u064a", "My account")
    val selfChange get() = pick("\u063a\u064a\u0651\u0631", "Change")
    val selfPlaceTitle get() = pick("\u0641\u064a\u0646 \u0628\u062a\u0634\u062a\u063a\u0644\u061f", "Where do you work?")
    val selfOffersTitle get() = pick(
        "\u0627\u0644\u0639\u0631\u0648\u0636 \u0627\u0644\u0645\u062a\u0627\u062d\u0629 \u0644\u064a\u0643",
        "The offers for you"
    )

    val selfBookTitle get() = pick(
        "\u0627\u062d\u062c\u0632 \u0645\u064a\u0639\u0627\u062f \u0627\u0644\u0645\u0642\u0627\u0628\u0644\u0629",
        "Book your interview"
    )
    /**
     * The booking labels follow the flow's order: pick where you work, then pick an offer, then
     * send the booking. selfNoOffer is worded for the state before any offer is chosen.
     */
    val selfPickPlace get() = pick("\u0627\u062e\u062a\u0627\u0631 \u0645\u0643\u0627\u0646 \u0634\u063a\u0644\u0643", "Pick where you work")
    val selfPickOffer get() = pick("\u0627\u062e\u062a\u0627\u0631 \u0639\u0631\u0636\u0643", "Pick your offer")
    val selfNoOffer get() = pick("\u0644\u0633\u0647 \u0645\u0627 \u0627\u062e\u062a\u0631\u062a\u0634 \u0639\u0631\u0636", "You have not picked an offer yet")
    /**
     * selfUploadFirst says papers come before booking. The order is only stated here, not
     * enforced.
     */
    val selfUploadFirst get() = pick(
        "\u0627\u0631\u0641\u0639 \u0648\u0631\u0642\u0643 \u0627\u0644\u0623\u0648\u0644 \u0648\u0628\u0639\u062f\u064a\u0646 \u0627\u062d\u062c\u0632 \u0645\u064a\u0639\u0627\u062f \u0627\u0644\u0645\u0642\u0627\u0628\u0644\u0629.",
        "Upload your papers first, then book your interview."
    )
    val selfNeedsInternet get() = pick("\u0645\u062d\u062a\u0627\u062c \u0646\u062a.", "You need the internet.")
    val selfSave get() = pick("\u0627\u062d\u0641\u0638", "Save")
    /**
     * selfPick, selfChangeOffer and selfPicked are worded for three offer states: not chosen,
     * chosen with the option to swap, and marked as the user's own.
     */
    val selfPick get() = pick("\u0627\u062e\u062a\u0627\u0631 \u0627\u0644\u0639\u0631\u0636 \u062f\u0647", "Pick this offer")
    val selfChangeOffer get() = pick("\u063a\u064a\u0651\u0631 \u0627\u0644\u0639\u0631\u0636", "Change the offer")
    val selfPicked get() = pick("\u062f\u0647 \u0639\u0631\u0636\u0643", "Your offer")
    /**
     * selfInterest and selfSend are different actions. One notes interest, the other sends an
     * actual booking, and selfFull is worded for a time that can no longer be booked.
     */
    val selfInterest get() = pick("\u0633\u062c\u0651\u0644 \u0627\u0647\u062a\u0645\u0627\u0645\u0643", "Note my interest")
    val selfSend get() = pick("\u0627\u0628\u0639\u062a \u0627\u0644\u062d\u062c\u0632", "Send the booking")
    val selfFull get() = pick("\u0627\u0644\u0641\u062a\u0631\u0629 \u062f\u064a \u0627\u062a\u0645\u0644\u062a", "This time is full")
    val selfDay get() = pick("\u0627\u0644\u064a\u0648\u0645", "Day")
    val selfWhere get() = pick("\u0627\u0644\u0645\u0642\u0627\u0628\u0644\u0629", "Interview")

    /**
     * flowWaitingNote is the state before confirmation and also quotes the Continue button.
     * flowConfirmedNote and flowWhere cover the state after it and speak of the place where the
     * agent signs.
     */
    val flowWaitingNote get() = pick(
        "\u0645\u0642\u0627\u0628\u0644\u062a\u0643 \u0644\u0633\u0647 \u0645\u0634 \u0645\u0623\u0643\u0651\u062f\u0629. \u0627\u0631\u0641\u0639 \u0627\u0644\u0648\u0631\u0642 \u0627\u0644\u0644\u064a \u0646\u0627\u0642\u0635 \u0648\u062f\u0648\u0633 \u00ab\u0643\u0645\u0651\u0644\u00bb.",
        "Your interview is not confirmed yet. Upload the missing papers and press \u00abContinue\u00bb."
    )
    val flowConfirmedNote get() = pick(
        "\u0645\u0642\u0627\u0628\u0644\u062a\u0643 \u0627\u062a\u0623\u0643\u062f\u062a. \u062f\u0647 \u0627\u0644\u0645\u0643\u0627\u0646 \u0627\u0644\u0644\u064a \u0647\u062a\u0645\u0636\u064a \u0641\u064a\u0647.",
        "Your interview is confirmed. This is where you sign."
    )
    val flowWhere get() = pick("\u0647\u062a\u0645\u0636\u064a \u0641\u064a\u0646", "Where to sign")

    /**
     * retake and retakePhoto, in the capture group, word a second photo differently. They are not
     * aliases for each other.
     */
    val retake get() = pick("\u0635\u0648\u0651\u0631\u0647\u0627 \u062a\u0627\u0646\u064a", "Photograph it again")

    val contact get() = pick("\u0643\u0644\u0651\u0645 \u0637\u0631\u064a\u0642\u064a", "Contact Tareeqy")
    val call get() = pick("\u0627\u062a\u0635\u0644", "Call")
    val whatsapp get() = pick("\u0648\u0627\u062a\u0633\u0627\u0628", "WhatsApp")
    val signOut get() = pick("\u062e\u0631\u0648\u062c", "Sign out")

    // Supervisor tab
    val supervisorTab get() = pick("\u0645\u0634\u0631\u0641", "Supervisor")
    /**
     * The supervisor page has only this needs-internet text and no saved-copy wording like
     * noInternet.
     */
    val supervisorNeedsInternet get() = pick(
        "\u0635\u0641\u062d\u0629 \u0627\u0644\u0645\u0634\u0631\u0641 \u062a\u062d\u062a\u0627\u062c \u0625\u0644\u0649 \u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a.",
        "The supervisor page needs the internet."
    )

    // Chat
    val chatTab get() = pick("\u0643\u0644\u0651\u0645\u0646\u0627", "Talk to us")
    val homeTab get() = pick("\u0627\u0644\u0631\u0626\u064a\u0633\u064a\u0629", "Home")
    /**
     * chatEmpty is worded for a conversation with no messages yet and invites a first question.
     */
    val chatEmpty get() = pick(
        "\u0627\u0628\u0639\u062a \u0623\u064a \u0633\u0624\u0627\u0644 \u0647\u0646\u0627 \u0648\u0647\u0646\u0631\u062f \u0639\u0644\u064a\u0643.",
        "Send any question here and we will answer."
    )
    val chatChannel get() = pick(
        "\u0631\u0633\u0627\u064a\u0644 \u0637\u0631\u064a\u0642\u064a",
        "Tareeqy messages"
    )
    val chatNotifyTitle get() = pick(
        "\u0631\u0633\u0627\u0644\u0629 \u062c\u062f\u064a\u062f\u0629 \u0645\u0646 \u0637\u0631\u064a\u0642\u064a",
        "New message from Tareeqy"
    )
    /**
     * Any n of 1 or less, including 0 or a negative count, gets the singular text, which shows no
     * number. From 2 up the count is printed: n = 3 gives "You have 3 new messages in «Talk to
     * us»".
     */
    fun chatNotifyBody(n: Int) = if (n <= 1)
        pick(
            "\u0627\u0641\u062a\u062d \u00ab\u0643\u0644\u0651\u0645\u0646\u0627\u00bb \u0639\u0634\u0627\u0646 \u062a\u0642\u0631\u0627\u0647\u0627.",
            "Open \u00abTalk to us\u00bb to read it."
        )
    else pick(
        "عندك $n رسايل جديدة في «كلّمنا».",
        "You have $n new messages in «Talk to us»."
    )
    val refresh get() = pick("\u062d\u062f\u0651\u062b", "Refresh")
    /**
     * n is printed in parentheses exactly as given, with no plural handling, so waiting(0) still
     * reads "Waiting for internet (0)".
     */
    fun waiting(n: Int) = pick(
        "\u0645\u0633\u062a\u0646\u064a \u0627\u0644\u0646\u062a ($n)",
        "Waiting for internet ($n)"
    )

    // Shows days and hours, else hours and minutes, else minutes alone.
    fun countdown(days: Long, hours: Long, minutes: Long): String = if (days > 0)
        /**
         * This branch shows only whole days and hours and drops the minutes, so (2, 5, 30) gives
         * "2 d 5 h". Values are not clamped: a negative days count falls through to the checks
         * below.
         */
        pick("$days \u064a\u0648\u0645 \u0648$hours \u0633\u0627\u0639\u0629", "$days d $hours h")
    else if (hours > 0)
        /**
         * Reached when days is 0 or less and hours is positive. (0, 3, 0) gives "3 h 0 min", with
         * the zero minutes still printed. When hours is also 0 or less only minutes show, so (0,
         * 0, 45) gives "45 min".
         */
        pick("$hours \u0633\u0627\u0639\u0629 \u0648$minutes \u062f\u0642\u064a\u0642\u0629", "$hours h $minutes min")
    else pick("$minutes \u062f\u0642\u064a\u0642\u0629", "$minutes min")

    // Capture
    fun step(i: Int, n: Int) = pick(
        "\u0648\u0631\u0642\u0629 $i \u0645\u0646 $n",
        "Paper $i of $n"
    )
    /**
     * camera and gallery are the two ways to supply a paper. addressHint below limits the building
     * photo to the camera.
     */
    val camera get() = pick("\u0635\u0648\u0651\u0631", "Take a photo")
    val gallery get() = pick("\u0627\u062e\u062a\u0627\u0631 \u0645\u0646 \u0627\u0644\u0645\u0639\u0631\u0636", "Pick from the gallery")
    val retakePhoto get() = pick("\u0635\u0648\u0651\u0631 \u062a\u0627\u0646\u064a", "Retake")
    /**
     * next and send are worded for stepping through the papers that step(i, n) counts. step does
     * not check that i stays within n.
     */
    val next get() = pick("\u0627\u0644\u062a\u0627\u0644\u064a", "Next")
    val send get() = pick("\u0627\u0628\u0639\u062a", "Send")
    val back get() = pick("\u0631\u062c\u0648\u0639", "Back")

    // The agent's own numbers
    val myNumbers get() = pick("\u0623\u0631\u0642\u0627\u0645\u064a", "My numbers")
    /**
     * From, To, Show and Today label a date range for the agent's own numbers; Tx does no date
     * handling for it.
     */
    val numbersFrom get() = pick("\u0645\u0646", "From")
    val numbersTo get() = pick("\u0644\u062d\u062f", "To")
    val numbersShow get() = pick("\u0627\u0639\u0631\u0636", "Show")
    val numbersToday get() = pick("\u0627\u0644\u0646\u0647\u0627\u0631\u062f\u0647", "Today")

    /**
     * skip is worded for passing over a paper the user does not have at hand. whichOne is for
     * choosing between alternative papers.
     */
    val skip get() = pick("\u0645\u0634 \u0645\u0639\u0627\u064a\u0627 \u062f\u0644\u0648\u0642\u062a\u064a", "I don't have it now")
    val whichOne get() = pick("\u0645\u0639\u0627\u0643 \u0623\u0646\u0647\u064a \u0648\u0627\u062d\u062f\u0629\u061f", "Which one do you have?")
    val nothingMissing get() = pick("\u0645\u0641\u064a\u0634 \u0648\u0631\u0642 \u0646\u0627\u0642\u0635.", "No papers missing.")
    /**
     * sent and queued word the two outcomes of sending: delivered now, or held until the internet
     * returns and then sent with no further action from the user.
     */
    val sent get() = pick("\u0648\u0631\u0642\u0643 \u0627\u062a\u0628\u0639\u062a \u2705", "Your papers were sent \u2705")
    val queued get() = pick(
        "\u0627\u0644\u0635\u0648\u0631 \u0645\u0633\u062a\u0646\u064a\u0629 \u0627\u0644\u0646\u062a \u0648\u0647\u062a\u062a\u0628\u0639\u062a \u0644\u0648\u062d\u062f\u0647\u0627.",
        "The photos wait for the internet and go by themselves."
    )
    /**
     * photoFailed asks for a new photo rather than offering a retry of the save.
     */
    val photoFailed get() = pick(
        "\u0627\u0644\u0635\u0648\u0631\u0629 \u0645\u0627\u062a\u062d\u0641\u0638\u062a\u0634. \u0635\u0648\u0651\u0631 \u062a\u0627\u0646\u064a.",
        "The photo was not saved. Take it again."
    )
    val gotIt get() = pick("\u062a\u0645\u0627\u0645", "OK")

    // The building photo: camera only, with the location on.
    val addressHint get() = pick(
        "\u0635\u0648\u0631\u0629 \u0627\u0644\u0639\u0645\u0627\u0631\u0629 \u0628\u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627 \u0628\u0633\u060c \u0648\u0627\u0644\u0644\u0648\u0643\u064a\u0634\u0646 \u0644\u0627\u0632\u0645 \u064a\u0628\u0642\u0649 \u0645\u0641\u062a\u0648\u062d \u0648\u0627\u0646\u062a \u0648\u0627\u0642\u0641 \u0642\u062f\u0627\u0645\u0647\u0627.",
        "The building photo: camera only, with the location on, standing in front of it."
    )
    /**
     * allowLocation is for a refused app permission, and locationOff is for the phone's location
     * being switched off. openAppSettings and openLocationSettings are the matching button labels.
     */
    val allowLocation get() = pick(
        "\u0627\u0633\u0645\u062d \u0644\u0644\u062a\u0637\u0628\u064a\u0642 \u064a\u0639\u0631\u0641 \u0645\u0643\u0627\u0646\u0643 \u0639\u0634\u0627\u0646 \u062a\u0635\u0648\u0651\u0631 \u0635\u0648\u0631\u0629 \u0627\u0644\u0639\u0645\u0627\u0631\u0629.",
        "Allow the app to use your location to take the building photo."
    )
    val locationOff get() = pick(
        "\u0627\u0644\u0644\u0648\u0643\u064a\u0634\u0646 \u0645\u0642\u0641\u0648\u0644. \u0627\u0641\u062a\u062d\u0647 \u0645\u0646 \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0645\u0648\u0628\u0627\u064a\u0644 \u0639\u0634\u0627\u0646 \u062a\u0635\u0648\u0651\u0631 \u0635\u0648\u0631\u0629 \u0627\u0644\u0639\u0645\u0627\u0631\u0629.",
        "Location is off. Turn it on in the phone settings to take the building photo."
    )
    val openLocationSettings get() = pick("\u0627\u0641\u062a\u062d \u0627\u0644\u0644\u0648\u0643\u064a\u0634\u0646", "Turn on location")
    val openAppSettings get() = pick("\u0627\u0641\u062a\u062d \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u062a\u0637\u0628\u064a\u0642", "Open app settings")
    val locating get() = pick("\u0628\u0646\u062d\u062f\u062f \u0645\u0643\u0627\u0646\u0643\u2026", "Finding your location\u2026")
    /**
     * noFix says the photo still goes without a location, so a failed fix is worded as
     * non-blocking. located is the success line.
     */
    val noFix get() = pick(
        "\u0645\u0627\u0639\u0631\u0641\u0646\u0627\u0634 \u0646\u062d\u062f\u062f \u0645\u0643\u0627\u0646\u0643 \u2014 \u0627\u0644\u0635\u0648\u0631\u0629 \u0647\u062a\u062a\u0628\u0639\u062a \u0645\u0646 \u063a\u064a\u0631 \u0644\u0648\u0643\u064a\u0634\u0646.",
        "Could not find your location \u2014 the photo will go without location."
    )
    val located get() = pick(
        "\u0645\u0643\u0627\u0646 \u0627\u0644\u0635\u0648\u0631\u0629 \u0627\u062a\u0633\u062c\u0651\u0644 \u2705",
        "Photo location saved \u2705"
    )

    val whichBill get() = pick("\u0646\u0648\u0639 \u0627\u0644\u0625\u064a\u0635\u0627\u0644", "Bill type")

    // Home location
    val homeTitle get() = pick("\u0627\u0628\u0639\u062a \u0644\u0648\u0643\u064a\u0634\u0646 \u0628\u064a\u062a\u0643", "Send your home location")
    /**
     * homeExplain calls this the last step and stresses that nothing is typed; the place comes
     * from the phone while the user is at home.
     */
    val homeExplain get() = pick(
        "\u0622\u062e\u0631 \u062e\u0637\u0648\u0629: \u0648\u0627\u0646\u062a \u0641\u064a \u0627\u0644\u0628\u064a\u062a \u062f\u0648\u0633 \u0627\u0644\u0632\u0631\u0627\u0631\u060c \u0648\u0627\u0644\u0645\u0648\u0628\u0627\u064a\u0644 \u0647\u064a\u0628\u0639\u062a \u0645\u0643\u0627\u0646\u0643. \u0645\u0641\u064a\u0634 \u0643\u062a\u0627\u0628\u0629.",
        "Last step: while you are at home tap the button and the phone sends your place. No typing."
    )
    val homeSend get() = pick("\u0627\u0628\u0639\u062a \u0644\u0648\u0643\u064a\u0634\u0646 \u0628\u064a\u062a\u0643", "Send my home location")
    val homeLater get() = pick("\u0645\u0634 \u0641\u064a \u0627\u0644\u0628\u064a\u062a \u062f\u0644\u0648\u0642\u062a\u064a", "I'm not at home now")
    /**
     * at is inserted unchanged. workLater and the monitoring texts pass their times through clock,
     * but this one does not, so a caller who wants the 12-hour form must format at first.
     */
    fun homeLaterSaved(at: String) = pick(
        "\u062a\u0645\u0627\u0645 \u2014 \u0647\u0646\u0641\u0643\u0651\u0631\u0643 \u0627\u0644\u0633\u0627\u0639\u0629 $at \u062a\u0628\u0639\u062a\u0647 \u0648\u0627\u0646\u062a \u0641\u064a \u0627\u0644\u0628\u064a\u062a.",
        "OK \u2014 we will remind you at $at to send it from home."
    )
    val homeSaved get() = pick("\u0648\u0635\u0644\u0646\u0627 \u0644\u0648\u0643\u064a\u0634\u0646 \u0628\u064a\u062a\u0643 \u2705", "We got your home location \u2705")
    /**
     * homeSaved and homeSentLine both confirm a received home location in slightly different
     * words, each with the check mark.
     */
    val homeSentLine get() = pick("\u0644\u0648\u0643\u064a\u0634\u0646 \u0628\u064a\u062a\u0643 \u0648\u0635\u0644 \u2705", "Your home location arrived \u2705")
    val homeNeedsInternet get() = pick(
        "\u0645\u062d\u062a\u0627\u062c \u0646\u062a \u0639\u0634\u0627\u0646 \u062a\u0628\u0639\u062a \u0627\u0644\u0644\u0648\u0643\u064a\u0634\u0646. \u062c\u0631\u0651\u0628 \u062a\u0627\u0646\u064a.",
        "You need internet to send the location. Try again."
    )
    /**
     * The home-location errors mirror allowLocation, locationOff and noFix from the capture group.
     * The difference is that homeNoFix asks the user to retry, whereas noFix lets the photo go
     * without a location.
     */
    val homeNoFix get() = pick(
        "\u0645\u0627\u0639\u0631\u0641\u0646\u0627\u0634 \u0646\u062d\u062f\u062f \u0645\u0643\u0627\u0646\u0643. \u0627\u0641\u062a\u062d \u0627\u0644\u0644\u0648\u0643\u064a\u0634\u0646 \u0648\u0627\u0637\u0644\u0639 \u062c\u0646\u0628 \u0627\u0644\u0634\u0628\u0627\u0643 \u0648\u062c\u0631\u0651\u0628 \u062a\u0627\u0646\u064a.",
        "Could not find your place. Turn location on, stand near a window and try again."
    )
    val homeAllow get() = pick(
        "\u0627\u0633\u0645\u062d \u0644\u0644\u062a\u0637\u0628\u064a\u0642 \u064a\u0639\u0631\u0641 \u0645\u0643\u0627\u0646\u0643 \u0639\u0634\u0627\u0646 \u062a\u0628\u0639\u062a \u0644\u0648\u0643\u064a\u0634\u0646 \u0628\u064a\u062a\u0643.",
        "Allow the app to use your location to send your home location."
    )
    val homeLocOff get() = pick(
        "\u0627\u0644\u0644\u0648\u0643\u064a\u0634\u0646 \u0645\u0642\u0641\u0648\u0644. \u0627\u0641\u062a\u062d\u0647 \u0645\u0646 \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0645\u0648\u0628\u0627\u064a\u0644 \u0639\u0634\u0627\u0646 \u062a\u0628\u0639\u062a \u0644\u0648\u0643\u064a\u0634\u0646 \u0628\u064a\u062a\u0643.",
        "Location is off. Turn it on in the phone settings to send your home location."
    )

    // Reminders
    val remindHome get() = pick("\u0648\u0627\u0646\u062a \u0641\u064a \u0627\u0644\u0628\u064a\u062a: \u0627\u0641\u062a\u062d \u0645\u0646\u062f\u0648\u0628 \u0637\u0631\u064a\u0642\u064a \u0648\u0627\u0628\u0639\u062a \u0644\u0648\u0643\u064a\u0634\u0646 \u0628\u064a\u062a\u0643", "At home: open Tareeqy Agent and send your home location")

    /**
     * Exactly 1 gets the singular wording. Every other n, including 0, gets the plural form with
     * the number, so remindMissing(0) reads "0 papers missing".
     */
    fun remindMissing(n: Int): String =
        if (n == 1) pick(
            "\u0646\u0627\u0642\u0635\u0643 \u0648\u0631\u0642\u0629 \u0648\u0627\u062d\u062f\u0629 \u2014 \u0627\u0631\u0641\u0639\u0647\u0627 \u0642\u0628\u0644 \u0628\u0643\u0631\u0629",
            "1 paper missing \u2014 upload it before tomorrow"
        ) else pick(
            "\u0646\u0627\u0642\u0635\u0643 $n \u0648\u0631\u0642 \u2014 \u0627\u0631\u0641\u0639\u0647\u0627 \u0642\u0628\u0644 \u0628\u0643\u0631\u0629",
            "$n papers missing \u2014 upload them before tomorrow"
        )
    /**
     * remindEvening names the office. remindEveningSupervisor takes no office and names the
     * governorate supervisor instead, so choose the variant by where the interview is held.
     */
    fun remindEvening(window: String, office: String) = pick(
        "\u0645\u0642\u0627\u0628\u0644\u062a\u0643 \u0628\u0643\u0631\u0629 $window \u0641\u064a $office \u2014 \u0647\u0627\u062a \u0627\u0644\u0623\u0635\u0648\u0644",
        "Your interview is tomorrow $window at $office \u2014 bring the originals"
    )
    fun remindEveningSupervisor(window: String) = pick(
        "\u0645\u0642\u0627\u0628\u0644\u062a\u0643 \u0628\u0643\u0631\u0629 $window \u0639\u0646\u062f \u0645\u0634\u0631\u0641 \u0627\u0644\u0645\u062d\u0627\u0641\u0638\u0629 \u2014 \u0647\u0627\u062a \u0627\u0644\u0623\u0635\u0648\u0644",
        "Your interview is tomorrow $window at the governorate supervisor \u2014 bring the originals"
    )

    /**
     * window is inserted as given, as in the evening reminders. None of the reminder functions
     * pass their time through clock.
     */
    fun remindMorning(window: String) = pick(
        "\u0627\u0644\u0646\u0647\u0627\u0631\u062f\u0647 \u0645\u0642\u0627\u0628\u0644\u062a\u0643 $window \u2014 \u0647\u0627\u062a \u0627\u0644\u0623\u0635\u0648\u0644 \u0645\u0639\u0627\u0643",
        "Your interview is today $window \u2014 bring the originals"
    )

    val reminderChannel get() = pick("\u062a\u0630\u0643\u064a\u0631 \u0627\u0644\u0645\u0642\u0627\u0628\u0644\u0629 \u0648\u0627\u0644\u0648\u0631\u0642", "Interview and papers reminders")

    // Daily work question
    val workQuestion get() = pick("\u0627\u0634\u062a\u063a\u0644\u062a \u0627\u0644\u0646\u0647\u0627\u0631\u062f\u0647\u061f", "Did you work today?")

    /**
     * workNotify asks the user to tap and answer. worked and notWorked are the two answers, and
     * workSavedWorked and workSavedNot confirm each one.
     */
    val workNotify get() = pick(
        "\u062f\u0648\u0633 \u0647\u0646\u0627 \u0648\u0642\u0648\u0644\u0646\u0627: \u0627\u0634\u062a\u063a\u0644\u062a \u0627\u0644\u0646\u0647\u0627\u0631\u062f\u0647 \u0648\u0644\u0627 \u0644\u0623.",
        "Tap here and tell us: did you work today or not."
    )
    val workChannel get() = pick("\u0633\u0624\u0627\u0644 \u0627\u0644\u0634\u063a\u0644 \u0627\u0644\u064a\u0648\u0645\u064a", "Daily work check")
    val worked get() = pick("\u0627\u0634\u062a\u063a\u0644\u062a \u0627\u0644\u0646\u0647\u0627\u0631\u062f\u0647", "I worked today")
    val notWorked get() = pick("\u0645\u0634\u062a\u063a\u0644\u062a\u0634 \u0627\u0644\u0646\u0647\u0627\u0631\u062f\u0647", "I did not work today")
    val workSavedWorked get() = pick("\u062a\u0645\u0627\u0645\u060c \u0633\u062c\u0651\u0644\u0646\u0627 \u0625\u0646\u0643 \u0627\u0634\u062a\u063a\u0644\u062a \u0627\u0644\u0646\u0647\u0627\u0631\u062f\u0647 \u2705", "Saved: you worked today \u2705")
    val workSavedNot get() = pick(
        "\u0633\u062c\u0651\u0644\u0646\u0627 \u0625\u0646\u0643 \u0645\u0634\u062a\u063a\u0644\u062a\u0634 \u0627\u0644\u0646\u0647\u0627\u0631\u062f\u0647. \u0644\u0648 \u0641\u064a\u0647 \u0645\u0634\u0643\u0644\u0629 \u0643\u0644\u0651\u0645\u0646\u0627.",
        "Saved: you did not work today. If something is wrong, contact us."
    )
    /**
     * workChange and workAnswer are worded for an answer already given and for one still pending.
     */
    val workChange get() = pick("\u063a\u064a\u0651\u0631 \u0631\u062f\u0651\u064a", "Change my answer")
    val workAnswer get() = pick("\u062c\u0627\u0648\u0628 \u062f\u0644\u0648\u0642\u062a\u064a", "Answer now")
    /**
     * time is expected as HH:mm and goes through clock, so 18:00 reads 6:00 PM in English. Since
     * both texts are built before pick, clock runs once for each language.
     */
    fun workLater(time: String) = pick(
        "\u0647\u0646\u0633\u0623\u0644\u0643 \u0641\u064a \u0623\u064a\u0627\u0645 \u0627\u0644\u0634\u063a\u0644 \u0627\u0644\u0633\u0627\u0639\u0629 ${clock(time)}: \u0627\u0634\u062a\u063a\u0644\u062a \u0648\u0644\u0627 \u0644\u0623.",
        "On working days we ask you at ${clock(time)} whether you worked."
    )

    // Turns a 24-hour "HH:mm" into a 12-hour clock; anything unparseable comes back as it was.
    fun clock(time: String): String {
        // split keeps every piece. For 10:30:15 it yields three parts, only the first two are
        // read, and the result is 10:30 AM.
        val parts = time.split(":")
        // A missing or non-numeric hour returns the input untouched; abc comes back as abc.
        val h = parts.getOrNull(0)?.toIntOrNull() ?: return time
        // A time with no colon has no second part, so 9 comes back as 9 rather than 9:00.
        val m = parts.getOrNull(1)?.toIntOrNull() ?: return time
        // Hours 0 and 12 both map to 12, and other hours wrap at 12. 00:30 becomes 12:30, 12:00
        // stays 12:00, and 14:05 becomes 2:05.
        val h12 = (if (h % 12 == 0) 12 else h % 12)
        // The marker follows the same ar flag as the text around it. Any hour below 12, including
        // 0, takes the morning marker, so 00:30 reads 12:30 AM and 12:00 reads 12:00 PM.
        val suffix = if (h < 12) pick("\u0635", "AM") else pick("\u0645", "PM")
        // Minutes are padded to two digits, so 7:5 becomes 7:05 AM. The hour is not padded.
        return "$h12:${m.toString().padStart(2, '0')} $suffix"
    }
    val workNeedsInternet get() = pick("\u0627\u0644\u0631\u062f \u0645\u062d\u062a\u0627\u062c \u0646\u062a. \u062c\u0631\u0651\u0628 \u062a\u0627\u0646\u064a \u0644\u0645\u0627 \u0627\u0644\u0646\u062a \u064a\u0631\u062c\u0639.", "Answering needs the internet. Try again when it is back.")

    val agentWelcome get() = pick(
        "أهلاً بيك في فريق طريقي 🎉",
        "Welcome to the Tareeqy team 🎉"
    )

    // Support and problems
    val support get() = pick("خدمة العملاء", "Customer Support")
    /**
     * newComplaint and problemButton start two separately worded entries: a complaint, and a
     * reported problem whose answer problemSolution shows.
     */
    val newComplaint get() = pick("شكوى جديدة", "New complaint")
    val problemButton get() = pick("عندي مشكلة", "I have a problem")
    val problemType get() = pick("المشكلة إيه؟", "What is the problem?")
    val problemNote get() = pick("اكتب تفاصيل (لو حابب)", "Details (optional)")
    val problemNeedsInternet get() = pick("محتاج نت عشان تبعت. جرّب تاني لما النت يرجع.", "Sending needs the internet. Try again when it is back.")
    /**
     * text is placed after the colon unchanged. It is the answer to a reported problem, and
     * problemChannel names where such replies appear.
     */
    fun problemSolution(text: String) = pick(
        "اتعمل إيه: $text",
        "What was done: $text"
    )

    val problemChannel get() = pick("ردود المشاكل", "Problem replies")

    // Referrals
    val referButton get() = pick("رشّح صاحبك", "Refer a friend")
    val referName get() = pick("اسم صاحبك", "Your friend's name")
    /**
     * The referral labels refer to the friend as "his" in English. referKnown is worded for a
     * friend who is already on record.
     */
    val referMobile get() = pick("رقم موبايله", "His mobile")
    val referGovernorate get() = pick("المحافظة", "Governorate")
    val referVehicle get() = pick("نوع العربية", "Vehicle")
    val referArea get() = pick("المنطقة", "Area")
    val referKnown get() = pick("موجود عندنا", "We already have him")
    /**
     * referShare and referWhatsApp both word sending the user's own link. referFriends, referNone
     * and referThisMonth label the list of referrals.
     */
    val referShare get() = pick("ابعت اللينك بتاعك", "Send your link")
    val referFriends get() = pick("صحابك اللي رشحتهم", "Friends you referred")
    val referNone get() = pick("لسه مرشحتش حد.", "You have not referred anyone yet.")
    val referWhatsApp get() = pick("ابعت لصحابك على واتساب", "Send to your friends on WhatsApp")
    val referThisMonth get() = pick("الشهر ده", "This month")

    // Announcements and complaints
    val annGotIt get() = pick("قريته", "Got it")
    val annLater get() = pick("بعدين", "Later")
    val annImportant get() = pick("إعلان مهم", "Important announcement")
    val annChannel get() = pick("الإعلانات", "Announcements")
    val myTickets get() = pick("شكاويا", "My complaints")
    /**
     * n of 0 or below reads "No open complaints", 1 gets the singular wording, and 2 or more
     * prints the count, for example "3 open complaints".
     */
    fun openTickets(n: Int) = when {
        n <= 0 -> pick("مفيش شكاوى مفتوحة", "No open complaints")
        n == 1 -> pick("شكوى واحدة مفتوحة", "1 open complaint")
        else -> pick("$n شكاوى مفتوحة", "$n open complaints")
    }
    val complaintType get() = pick("نوع الشكوى", "Kind of complaint")
    val choose get() = pick("اختار…", "Choose…")
    val complaintComment get() = pick("تعليق (مش لازم)", "Comment (optional)")
    /**
     * complaintSent promises a call within 24 to 48 hours in both languages. The figures are only
     * text, so changing that promise means editing both strings.
     */
    val complaintSent get() = pick(
        "تمام، مسؤول خدمة العملاء هيكلمك قريب — خلال 24 لـ 48 ساعة بالكتير",
        "Done — a Customer Support rep will call you soon, within 24 to 48 hours at most."
    )
    val noTickets get() = pick("مفيش شكاوى لسه.", "No complaints yet.")
    val ticketReply get() = pick("رد خدمة العملاء", "Customer Support reply")
    val ticketNeedsInternet get() = pick(
        "الشكوى محتاجة نت. جرّب تاني لما النت يرجع.",
        "A complaint needs the internet. Try again when it is back."
    )

    val withPhoto get() = pick("معاها صورة", "With a photo")

    // Work-hours monitoring: the notification channel and text, and the notice
    // shown before monitoring starts.
    val monitoringChannel get() = pick("مراقبة ساعات الشغل", "Work-hours monitoring")
    /**
     * monitoringNotificationTitle and monitoringOnTitle hold identical texts. They are separate so
     * the notification title and the on-screen title can be reworded independently.
     */
    val monitoringNotificationTitle get() = pick("مراقبة ساعات الشغل شغّالة", "Work-hours monitoring is on")
    /**
     * start and end go through clock, so 09:00 and 17:00 read 9:00 AM and 5:00 PM. A value clock
     * cannot parse is shown exactly as it was passed.
     */
    fun monitoringNotificationText(start: String, end: String) = pick(
        "الإدارة بتتابع خط سيرك من ${clock(start)} لـ ${clock(end)} بس. برا الساعات دي مفيش تتبع.",
        "The company follows your route from ${clock(start)} to ${clock(end)} only. Nothing outside these hours."
    )
    val noticeTitle get() = pick("مراقبة خط السير في ساعات الشغل", "Route monitoring during work hours")
    /**
     * noticeBody says places are recorded every few minutes on working days. noticePoints adds
     * that a notification stays up while monitoring runs and that nights and days off are not
     * tracked.
     */
    fun noticeBody(start: String, end: String) = pick(
        "الإدارة شغّلت مراقبة خط سيرك. التطبيق هيسجّل مكانك كل شوية من ${clock(start)} لـ ${clock(end)} في أيام شغلك بس.",
        "The company turned on route monitoring for you. The app records your place every few minutes from ${clock(start)} to ${clock(end)}, on your working days only."
    )
    val noticePoints get() = pick(
        "هتشوف إشعار طول ما المراقبة شغّالة. بالليل وفي الأجازة مفيش أي تتبع.",
        "You will see a notification for as long as monitoring runs. At night and on days off nothing is tracked."
    )
    val noticeAgree get() = pick("تمام، فاهم وموافق", "Understood, I agree")
    val noticeNeedsInternet get() = pick("محتاج نت عشان تكمل. جرّب تاني لما النت يرجع.", "You need the internet to continue. Try again when it is back.")

    val monitoringOnTitle get() = pick("مراقبة ساعات الشغل شغّالة", "Work-hours monitoring is on")
    /**
     * monitoringOnBody repeats noticeBody's hours, also through clock, in shorter form for display
     * while monitoring is on.
     */
    fun monitoringOnBody(start: String, end: String) = pick(
        "بتتسجّل أماكنك من ${clock(start)} لـ ${clock(end)} في أيام شغلك بس.",
        "Your places are recorded from ${clock(start)} to ${clock(end)}, on your working days only."
    )
    /**
     * The three monitoring prerequisites are worded separately: the app's location permission, the
     * phone's location switch, and the all-the-time choice. monitoringFix is the one button label
     * shared among them.
     */
    val monitoringNeedsLocation get() = pick("لازم تسمح للتطبيق بالوصول للوكيشن عشان المراقبة تشتغل.", "Allow the app to use the location so monitoring can work.")
    val monitoringNeedsGps get() = pick("شغّل اللوكيشن في الموبايل.", "Turn on the phone's location (GPS).")
    val monitoringNeedsAllTime get() = pick("افتح الإعدادات ← الأذونات ← الموقع، واختار «السماح طوال الوقت».", "Open Settings → Permissions → Location and choose “Allow all the time”.")
    val monitoringFix get() = pick("اظبط الإذن", "Fix the permission")

    // Journey
    val journeyStage get() = pick("\u0625\u0646\u062a \u062f\u0644\u0648\u0642\u062a\u064a \u0641\u064a", "You are now at")
    val journeyClient get() = pick("\u0627\u0644\u0639\u0645\u064a\u0644", "Client")
    val journeySession get() = pick("\u0645\u064a\u0639\u0627\u062f \u0627\u0644\u0633\u064a\u0634\u0646", "Session")
    /**
     * journeyOpenLink is worded for a session that has a link. journeyNoSession covers the state
     * before a session date exists and says the Customer Service rep will send it.
     */
    val journeyOpenLink get() = pick("\u0627\u0641\u062a\u062d \u0644\u064a\u0646\u0643 \u0627\u0644\u0633\u064a\u0634\u0646", "Open the session link")
    val journeyNoSession get() = pick("\u0644\u0633\u0647 \u0645\u0641\u064a\u0634 \u0645\u064a\u0639\u0627\u062f. \u0645\u0633\u0624\u0648\u0644 \u062e\u062f\u0645\u0629 \u0627\u0644\u0639\u0645\u0644\u0627\u0621 \u0647\u064a\u0628\u0639\u062a\u0644\u0643 \u0627\u0644\u0645\u064a\u0639\u0627\u062f.", "No date yet. Your Customer Service rep will send it.")

    val journeySteps get() = pick("\u0627\u0644\u062e\u0637\u0648\u0627\u062a", "The steps")
    val journeyHub get() = pick("\u0645\u062e\u0632\u0646\u0643", "Your hub")
    val journeyPapers get() = pick("\u0627\u0644\u0648\u0631\u0642 \u0627\u0644\u0644\u064a \u062a\u062c\u064a\u0628\u0647 \u0645\u0639\u0627\u0643", "Papers to bring")
    val journeyOffice get() = pick("\u0627\u0644\u0645\u0643\u062a\u0628", "Office")
    /**
     * list is inserted as one string after the prefix, so joining the paper names is up to the
     * caller.
     */
    fun papersMissingList(list: String) = pick("\u0627\u0644\u0646\u0627\u0642\u0635: $list", "Missing: $list")

    // Name correction
    val nameFixTitle get() = pick("تصحيح الاسم", "Fix my name")
    /**
     * nameFixHelp says the name changes only after customer service approves it. Tx just words
     * that rule, and nameFixOpen is worded for a request still under review.
     */
    val nameFixHelp get() = pick(
        "اكتب اسمك الصح زي ما هو في البطاقة. خدمة العملاء بتراجعه، والاسم ما بيتغيّرش غير لما يوافقوا.",
        "Type your right name as it is on your ID. Customer service reviews it, and your name changes only when they approve."
    )
    val nameFixNew get() = pick("الاسم الصح", "The right name")
    /**
     * The ID photo is optional, and nameFixPhotoAgain, nameFixPhotoTaken and nameFixPhotoRemove
     * word the states once a photo exists.
     */
    val nameFixPhoto get() = pick("صوّر وش البطاقة (اختياري)", "Photo of the ID front (optional)")
    val nameFixPhotoAgain get() = pick("صوّر تاني", "Take it again")
    val nameFixPhotoTaken get() = pick("الصورة اتحفظت", "Photo saved")
    val nameFixPhotoRemove get() = pick("شيل الصورة", "Remove the photo")
    val nameFixSend get() = pick("ابعت الطلب", "Send the request")
    val nameFixSent get() = pick(
        "وصل طلبك. هنراجعه ونرد عليك.",
        "Your request arrived. We will review it and answer."
    )

    // Advances
    val loansTitle get() = pick("اطلب سلفة", "Ask for an advance")
    val loansLoading get() = pick("بنحمّل...", "Loading...")
    /**
     * loansPayCode, loansWallet and loansAmount are the request's fields, with the amount labeled
     * in EGP. loansFromRecord tells the user that a value was filled in from their record and can
     * be corrected.
     */
    val loansPayCode get() = pick(
        "كودك عند العميل (سيستم الدفع)",
        "Your code at the client (pay system)"
    )
    val loansWallet get() = pick("رقم المحفظة", "Wallet number")
    val loansAmount get() = pick("المبلغ المطلوب (جنيه)", "Amount asked (EGP)")
    /**
     * The screenshot is optional, like the ID photo in the name fix. loansScreenshotAgain is
     * worded for replacing one already picked.
     */
    val loansScreenshot get() = pick("اختار صورة من تطبيق العميل (اختياري)", "Pick a screenshot from the client app (optional)")
    val loansScreenshotAgain get() = pick("اختار صورة تانية", "Pick another picture")
    val loansSend get() = pick("ابعت الطلب", "Send the request")
    val loansMine get() = pick("طلباتي", "My requests")
    val loansPick get() = pick("اختار", "Pick")
    val loansPhoto get() = pick("اختار صورة", "Pick a picture")

    val loansFromRecord get() = pick(
        "من بياناتك، صحّحه لو غلط",
        "From your record; correct it if wrong"
    )

    val loansRequired get() = pick("املا الخانات المطلوبة", "Fill the required boxes")

    /**
     * The hint gives the order day, month, year, so whatever reads the typed date should expect
     * that order.
     */
    val loansDateHint get() = pick("يوم/شهر/سنة", "day/month/year")

    /**
     * signedInElsewhere is worded for this phone's session being replaced by a sign-in on another
     * phone.
     */
    val signedInElsewhere get() = pick(
        "اتسجل دخول على حسابك من موبايل تاني",
        "Your account was signed in on another phone"
    )
    val nameFixOpen get() = pick(
        "عندك طلب لسه بيتراجع.",
        "You have a request still being reviewed."
    )

    /**
     * The rule is 11 digits starting with 01, stated in both languages. Tx holds only the wording,
     * so if the rule changes, both strings must be edited as well.
     */
    val mobileInvalid get() = pick(
        "اكتب رقم موبايلك صح: ١١ رقم يبدأ بـ 01.",
        "Type your mobile number correctly: 11 digits starting with 01."
    )
    /**
     * workingSent confirms the already-working form and repeats workingIntro's promise that the DA
     * support team will call.
     */
    val workingSent get() = pick(
        "بياناتك اتبعتت ✅ خدمة المناديب هتكلمك.",
        "Your details were sent ✅ The DA support team will call you."
    )
}

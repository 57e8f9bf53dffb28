/*
 * Lists node shapes, each with its key, a description and a default size, and turns a free-form
 * kind string back into its shape. Callers pass the string to byKey, which trims and lowercases it
 * and then scans the entries in declaration order. A null result means the string is not one of
 * these keys. Only the key is matched, never the constant's name, so constants with underscores
 * are reached only through their hyphenated keys.
 */
package io.telrarel.orknux.server.diagram

import java.util.Locale

/**
 * The shapes a node can take, each with the key it is named by, a description of what it stands
 * for, and its default width and height.
 *
 * [byKey] lowercases with [Locale.ROOT], so locale-aware casing - Turkish's dotless I - cannot turn
 * an ordinary key into one that is not recognised.
 */
enum class DiagramNodeKind(val key: String, val said: String, val w: Int, val h: Int) {
    BOX("box", "a plain rectangle: a system, a service, a step", 160, 60),
    ROUNDED("rounded", "a rectangle with round corners: a start or end, a person, a team", 160, 60),
    ELLIPSE("ellipse", "an ellipse: a state, an event, a data store", 160, 70),
    DIAMOND("diamond", "a diamond: a decision or a choice", 140, 90),
    NOTE("note", "a sticky note: a remark about the diagram rather than part of it", 180, 100),
    DATABASE("database", "a cylinder: a database or any other data store", 120, 80),
    DOCUMENT("document", "a page with a wavy foot: a document, a report, a file", 160, 80),
    HEXAGON("hexagon", "a hexagon: a preparation step, a setup", 160, 70),
    /**
     * Every key must fit the 20 characters that DiagramNode's kind column allows; this one, the
     * longest, uses 13.
     */
    PARALLELOGRAM("parallelogram", "a slanted box: input or output", 170, 60),
    TRAPEZOID("trapezoid", "a box narrower at its foot: a manual operation", 170, 60),
    TRIANGLE("triangle", "a triangle: a warning, a merge, an extract", 120, 100),
    CLOUD("cloud", "a cloud: the internet, a cloud provider, something outside", 180, 110),
    ACTOR("actor", "a UML actor, a stick figure with its label beneath: a user, a person, an outside system that acts", 80, 110),
    /**
     * The -- compartment convention is only described here; nothing in this enum parses a label.
     */
    CLASS("class", "a UML class: the label's first line is the name, and a line of just -- starts the next compartment, attributes then operations", 200, 120),
    COMPONENT("component", "a UML component, a box with two tabs on its left: a deployable part, a module", 170, 70),
    PACKAGE("package", "a UML package, a tabbed folder: a namespace, a module holding others", 170, 90),
    INTERFACE("interface", "a UML interface, a small circle with its label beneath: a provided interface, an API", 80, 80),
    DEVICE("device", "a 3D box, the UML node: a machine, a device, an execution environment", 170, 90),
    BOUNDARY("boundary", "a UML boundary: a screen or an endpoint, where an actor meets the system", 90, 90),
    CONTROL("control", "a UML control: logic that coordinates a use case", 90, 90),
    ENTITY("entity", "a UML entity: data the system keeps", 90, 90),
    SUBROUTINE("subroutine", "a box with double sides: a predefined process, a subroutine, a step described in another diagram", 170, 60),
    /**
     * The key has a hyphen where the constant has an underscore, so valueOf("manual-input") would
     * throw, while byKey("manual-input") finds this entry.
     */
    MANUAL_INPUT("manual-input", "a box with a sloping top: data typed in by hand, a form a person fills in", 170, 70),
    DELAY("delay", "a D shape: a wait, a delay, a timer, a scheduled pause", 150, 70),
    DISPLAY("display", "a screen shape: something shown to a person, a report on screen, a dashboard", 170, 70),
    OFF_PAGE("off-page", "a pentagon pointing down: a jump to another page or another diagram - give it a link", 100, 80),
    DOCUMENTS("documents", "a stack of pages: many documents, a batch of files, a set of reports", 170, 90),
    STEP("step", "a chevron: one stage of a pipeline or a value chain, drawn one after another left to right", 170, 60),
    CALLOUT("callout", "a speech bubble: a comment, a quote, what somebody says or asks", 180, 90),
    OCTAGON("octagon", "an octagon: a stop, a hard limit, a point where a flow ends or is refused", 100, 100),
    STAR("star", "a star: a highlight, a key result, a milestone", 120, 120),
    QUEUE("queue", "a cylinder on its side: a message queue, a topic, a stream - Kafka, RabbitMQ, SQS", 180, 60),
    STORAGE("storage", "a bucket: object or file storage - S3, blob storage, a shared drive", 120, 100),
    SERVER("server", "a server rack: a machine, a host, a virtual machine, a cluster of them", 120, 100),
    BROWSER("browser", "a browser window: a web application, a web page, a front end", 200, 120),
    MOBILE("mobile", "a phone: a mobile app, somebody on their phone", 80, 140),
    /**
     * The image address goes in DiagramNode's image column, not in its label or its link.
     */
    IMAGE("image", "a picture, its label a caption beneath: give image an address on the web (https://...) to show; one a person uploaded is named by its id", 240, 160),
    TEXT("text", "words alone, with no box, outline or fill: a title, a heading over part of the diagram, a caption or a remark placed anywhere", 200, 40),
    /**
     * This entry has the largest default size here, 480 by 280, and it reads its file address from
     * DiagramNode's source column.
     */
    CODE("code", "lines of a file on GitHub, highlighted: set source to the file's address as copied from its page (https://github.com/owner/repo/blob/<ref>/<path>, with #L10-L40 for a stretch of lines); the label is a caption, and the server reads the code itself - nothing to fetch", 480, 280),
    JIRA("jira", "a Jira issue as a card - key, summary, status, type and assignee: set source to the issue key (PROJ-123) or its address; the server reads the issue itself - nothing to fetch", 260, 110),
    /**
     * The link values named here are stored in DiagramNode's link column, and the label is only
     * the name the card shows.
     */
    LINK("link", "a link card: another diagram, a document, a wireframe or a web page this one leads to - set its link (diagram:<id>, document:<id>, wireframe:<id> or https://...), and its label is the name shown on the card", 220, 64),
    /**
     * A child node names its group by putting the group's key in its own parentKey. The semicolon
     * ends the entry list so the companion object can follow.
     */
    GROUP("group", "a labelled area other nodes sit inside, given as their parent: a boundary, a network, a team", 360, 240);

    companion object {
        /**
         * Blank or unknown input returns null instead of throwing, so each caller must handle the
         * miss itself.
         */
        fun byKey(key: String?): DiagramNodeKind? {
            // Both " Box " and "BOX" become "box". A null key stays null through the safe calls,
            // and because no entry's key is null, the search below then finds nothing.
            val s = key?.trim()?.lowercase(Locale.ROOT)
            // Keys are distinct, so at most one entry matches. For example, "manual_input" matches
            // nothing, because the key is spelled "manual-input".
            return entries.firstOrNull { it.key == s }
        }
    }
}

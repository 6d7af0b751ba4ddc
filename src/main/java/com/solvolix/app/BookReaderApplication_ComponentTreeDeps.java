package com.solvolix.app;

/**
 * Declares no members or state; the type is used only as a marker for the component tree.
 */
public final class BookReaderApplication_ComponentTreeDeps {

}

// Stand-in for the host framework's ValidationContext: plain, the context of an expression check.
package de.evbenia.model.ruleparsing.entities;

public class ValidationContext {
}

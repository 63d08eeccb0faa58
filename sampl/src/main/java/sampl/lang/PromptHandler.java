/*
 * Callback told the new prompt text whenever the prompt option is set.
 */
package sampl.lang;

public interface PromptHandler
{
    void setPrompt(String prompt);
}

/*
 * Shows operation results in a read-only, wrapping text view, colors failed ones red and keeps no
 * more lines than the options allow. createPartControl builds the text widget, the red color, the
 * clear button and the options object, so appendRecords must only be called after it. Each
 * appendRecords call reloads the options. For each record it trims the oldest lines, appends the
 * message and the platform line separator, and colors the message when it failed. It then scrolls
 * to the end. The toolbar's clear action empties the same widget.
 */
package com.talreren.sawplugin.ui;

import com.talreren.sawplugin.SAWPlugin;
import com.talreren.sourceanywhere.COption;
import com.talreren.sourceanywhere.OperationResult;
import com.talreren.sourceanywhere.OperationResultList;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.StyledTextContent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.part.ViewPart;

public class SAWMessageView extends ViewPart
{
    /**
     * Shared by appendRecords and the clear action; it stays null until createPartControl runs.
     */
    StyledText messageText;
    /**
     * Read again from the options on every append, so a changed limit applies to the next batch.
     */
    private int maxLines;
    private COption options;
    /**
     * A system color owned by the display, so the view never disposes it.
     */
    private Color textColor;
    /**
     * One-element array, reused for each failed record and passed to replaceStyleRanges.
     */
    private StyleRange[] styleRanges = new StyleRange[1];

    public SAWMessageView()
    {
        super();
    }

    public void appendRecords(OperationResultList records) throws Exception
    {
        if(records == null)
            return;

        options.load();
        maxLines = options.getLinesInStatusWindow();

        int startCharIndex = 0;
        int lineCount;
        // Messages are appended with this separator, and the trimming below removes one line plus
        // this separator's length, so the two must agree.
        String lineSep = System.getProperty("line.separator");
        int size = records.size();

        StyledTextContent text;
        // Each message ends with a separator, so the widget reports one more line than there are
        // messages; that trailing empty line is why lineCount - 1 is compared with the limit.
        lineCount = messageText.getLineCount();
        for(int i = 0; i< size; i++)
        {
            // drop the oldest lines once the configured limit is reached
            if(lineCount - 1 >= maxLines)
            {
                // Runs lineCount - maxLines times. Example: maxLines 3 and lineCount 5 (four
                // messages plus the empty last line) removes two lines, and the next append brings
                // the count back to three messages.
                for(int j = 0; j <= lineCount - 1 - maxLines;j++)
                {
                    text = messageText.getContent();
                    int lineLength = text.getLine(0).length();
                    // Redraw is suspended around each edit so the widget does not repaint in the
                    // middle of the change.
                    messageText.setRedraw(false);
                    messageText.replaceTextRange(0, lineLength + lineSep.length(), "");
                    messageText.setRedraw(true);
                }
            }

            // The new message starts at the current end of the text, which is where its red range
            // begins.
            startCharIndex = messageText.getText().length();
            OperationResult result = (OperationResult)records.get(i);
            if(result != null)
            {
                // The colored span uses the trimmed message length, so the appended separator is
                // not colored.
                int length = result.message.trim().length();
                messageText.setRedraw(false);
                messageText.append(result.message + lineSep);
                // Refreshed here so that trimming for the next record sees the line just added.
                lineCount = messageText.getLineCount();
                messageText.setRedraw(true);

                if(!result.success)
                {
                    if(startCharIndex == 0)
                    {
                        styleRanges[0] = new StyleRange(0, length, textColor, null);
                        messageText.replaceStyleRanges(0, length, styleRanges);
                    }
                    else
                    {
                        styleRanges[0] = new StyleRange(startCharIndex, length, textColor, null);
                        messageText.replaceStyleRanges(startCharIndex, length, styleRanges);
                    }
                }
            }
        }

        // Putting the caret after the last character and showing it scrolls the view to the newest
        // message.
        messageText.setSelection(messageText.getCharCount());
        messageText.showSelection();
    }

    @Override
    public void createPartControl(Composite parent)
    {
        textColor = parent.getDisplay().getSystemColor(SWT.COLOR_RED);
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new FillLayout());
        // READ_ONLY stops the user from typing, while append and replaceTextRange still change the
        // content from code.
        messageText = new StyledText(composite, SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY | SWT.MULTI);
        messageText.setText("");

        IToolBarManager mgr= getViewSite().getActionBars().getToolBarManager();
        ClearAction clearAction = new ClearAction();
        mgr.add(clearAction);
        clearAction.setToolTipText("clear all messages");

        // Created once here, but appendRecords reloads it on every call rather than reading it
        // only once.
        options = new COption();
    }

    @Override
    public void setFocus()
    {

    }

    /**
     * Toolbar button that empties the message text.
     */
    private class ClearAction extends Action
    {
        public ClearAction()
        {
            SAWPlugin plugin = SAWPlugin.getSharedInstance();
            URL url = null;
            try
            {
                // The icon path is resolved relative to the plugin's bundle root.
                url = plugin.getBundleRoot();
                // Without a bundle root the action keeps no image but is still usable.
                if(url == null)
                    return;

                ImageDescriptor desc;
                desc = ImageDescriptor.createFromURL(new URL(url, "icons/clear_msg.gif"));
                setImageDescriptor(desc); // a toolbar shows the image, not the hover image
            }
            catch (MalformedURLException e)
            {
                 // A malformed icon URL is only printed, and the action is still added to the
                 // toolbar without an image.
                 e.printStackTrace();
            }
        }

        public void runWithEvent(Event event)
        {
            messageText.setText("");
        }

    }
}

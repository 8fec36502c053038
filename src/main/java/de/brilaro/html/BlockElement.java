/*
 * Lays out and draws styled text taken from a DOM subtree. InlineTextFactory turns an element's
 * text nodes and span children into InlineElementText fragments, splits them at spaces and groups
 * them into InlineElementWord items held by a BlockElement. A caller runs measure first, which
 * sizes every child through a LayoutContext, then layout with a target rectangle, and finally
 * draw. Layout wraps words into lines or stacks child blocks, placing them by the style's
 * alignment Mode. Positions live in each element's RectF bounds and origin fields, and parents
 * rebuild their bounds as the union of their children after placement. Measuring, layout and
 * drawing loops check the thread's interrupt flag and throw InterruptedRuntimeException to abort.
 */
package de.brilaro.html;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;

import de.brilaro.core.graphics.RectF;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * A container whose children are either all inline words or all nested blocks, chosen by the type
 * of the first child; its own bounds come only from its children.
 */
public class BlockElement implements FormatableElement
{
    private final static boolean DEBUG=false;
    /**
     * Child list, treated as homogeneous: measure and layout cast it wholesale to either inline
     * elements or BlockElement according to its first entry.
     */
    protected List<FormatableElement> mElements;
    /**
     * Style of this block; layout reads its alignment mode and so needs it to be non-null.
     */
    protected RenderStyle mRenderStyle;
    /**
     * Union of the children's bounds, rebuilt by updateBounds after each layout and shifted by
     * move.
     */
    protected RectF mBounds;
    /**
     * The DOM element this block was built from.
     */
    protected Element mElement;
    public BlockElement(Element origin, List<FormatableElement> elements, RenderStyle style)
    {
        mBounds = new RectF();
        mElements = elements;
        mRenderStyle = style;
        mElement=origin;
    }
    /**
     * Sizes this block's style and then its children; positions are assigned later by layout,
     * which relies on the widths and heights computed here.
     */
    public void measure(LayoutContext ctx)
    {
        if(mRenderStyle!=null){mRenderStyle.measure(ctx);}
        
        RectF rnd = new RectF(ctx.getCanvasRect());
        if (mRenderStyle != null)
        {
            rnd.left += mRenderStyle.getSurroundData().margin.left.getLayoutSize();
            rnd.right -= mRenderStyle.getSurroundData().margin.right.getLayoutSize();
            rnd.top += mRenderStyle.getSurroundData().margin.top.getLayoutSize();
            rnd.bottom -= mRenderStyle.getSurroundData().margin.bottom.getLayoutSize();
        }
        
        // If the first child is inline, the whole list is measured as inline elements, otherwise
        // as blocks; an empty list takes the block path and measures nothing.
        if (mElements.size() > 0 && mElements.get(0) instanceof InlineElement)
        {
            InlineElementLayouter il = new InlineElementLayouter();
            il.measure(ctx, (List) mElements);
        }
        else
        {
            BlockElementLayouter bl = new BlockElementLayouter();
            bl.measure(ctx, (List) mElements);
        }
    }
    /**
     * Returns the live child list, so changes made by the caller affect later layout and drawing.
     */
    public List<FormatableElement> getChildren()
    {
        return mElements;
    }
    /**
     * Sets the bounds to the first child's rectangle and grows it to cover every child; with no
     * children the bounds are left empty.
     */
    private void updateBounds() 
    {
        int size = mElements.size();
        mBounds.setEmpty();
        if (size != 0)
        {
            mBounds.set(mElements.get(0).getBounds());
        }
        FormatableElement element;
        // The enlargement runs in the loop's update clause, after next() has assigned element, so
        // every child, including the first, is merged in.
        for (Iterator<FormatableElement> it = mElements.iterator(); it.hasNext(); InlineElement.enlargeToContain(mBounds, element.getBounds()))
        {
            element = it.next();
        }
    
    }
    /**
     * Positions the children inside rnd and then refreshes this block's bounds from where they
     * ended up.
     */
    public void layout(RectF rnd)
    {

        if (mElements.size() > 0 && mElements.get(0) instanceof InlineElement)
        {
            InlineElementLayouter il = new InlineElementLayouter();
            // Inline children are wrapped into lines and placed by the style's alignment mode in a
            // single call.
            il.layout((List) mElements, rnd, mRenderStyle.getAlignment().getMode());
            
        }
        else
        {
            BlockElementLayouter bl = new BlockElementLayouter();
            // Block children are first stacked top-down from rnd.top; the switch below may then
            // shift them vertically as a group.
            bl.layout((List) mElements, rnd);
            
            BlockElement child;
            float delta = 0;
            // Only the vertical part of the mode matters here: children keep the horizontal
            // positions their own layout gave them.
            switch(mRenderStyle.getAlignment().getMode()){
            
                case LEFT:
                case CENTER:
                case RIGHT:
                    float contentHeight=getTotalHeight((List) mElements);
                    // Centres the stacked content. For example, a height of 100 with content of 60
                    // gives a first offset of 20 below the top of the area.
                    delta = rnd.top + rnd.height()/2-contentHeight/2;
                    
                    for(int i=0;i<mElements.size();i++){
                        // Assumes every child is a BlockElement, which holds because this branch
                        // runs only when the first child is not inline.
                        child=(BlockElement)mElements.get(i);
                        // Moving by -top first brings the child's top to zero, so the following
                        // move by delta places it at an absolute position regardless of where
                        // stacking left it.
                        child.move(0, -child.getBounds().top);
                        child.move(0, delta);
                        // Advances by the child's full stacked height, including both of its
                        // margins.
                        delta+=child.getHeight()+child.getMarginTop()+child.getMarginBottom();
                    }
                    break;
                case BOTTOM_LEFT:
                case BOTTOM:
                case BOTTOM_RIGHT:
                    contentHeight=getTotalHeight((List) mElements);
                    // Bottom alignment starts at the leftover space. For example, 100 - 60 puts
                    // the first child 40 below the top of the area.
                    delta = rnd.top + rnd.height()-contentHeight; 
                    
                    for(int i=0;i<mElements.size();i++){
                        child=(BlockElement)mElements.get(i);
                        child.move(0, -child.getBounds().top);
                        child.move(0, delta);
                        delta+=child.getHeight()+child.getMarginTop()+child.getMarginBottom();
                    }
                    break;
                // Top-aligned and justified blocks keep the plain top-down stacking done by
                // BlockElementLayouter.
                case TOP:
                case TOP_LEFT:
                case TOP_RIGHT:
                case JUSTIFY:
                default:
                    // NOP
                    break;
            }
        }
        // Must run after all moves so the block's bounds reflect the final child positions.
        updateBounds();
    }
    /**
     * Sums child heights plus only the margins between children: the first contributes its bottom
     * margin, the last its top margin, middle ones both. For example three children of height 10
     * with margins of 2 give 12 + 14 + 12 = 38; a single child gives just its height.
     */
    private float getTotalHeight(List<BlockElement> elements){
        float height=0;
        
        
        for(int i=0;i<elements.size();i++){
            BlockElement e = elements.get(i);
            if(elements.size()==1){
                height+=e.getHeight();
            }else{
                if(i==0){
                    height+=e.getMarginBottom();
                    height+=e.getHeight();
                }else if(i==elements.size()-1){
                    height+=e.getMarginTop();
                    height+=e.getHeight();
                }else{
                    height+=e.getMarginTop();
                    height+=e.getMarginBottom();
                    height+=e.getHeight();
                }
            }
        }
        return height;
    }
    /**
     * Walks depth-first for the first non-zero top margin; on reaching a nested block whose margin
     * is zero it returns that block's result without looking at later siblings, and returns 0 if
     * nothing is found.
     */
    private float findFirstTopMargin(List<FormatableElement> elements){
        for(int i=0;i<elements.size();i++){
            FormatableElement e = elements.get(i);
            if(e.getMarginTop()!=0)return elements.get(i).getMarginTop();
            if(e instanceof BlockElement){
                BlockElement b = (BlockElement)e;
                return findFirstTopMargin(b.mElements);
            }
        }
        return 0;
    }
    /**
     * Draws children in list order, so later children paint over earlier ones where they overlap.
     */
    public void draw(ICanvas canvas)
    {

        int size = mElements.size();
        FormatableElement element;
        for (int i = 0; i < size; i++)
        {
            // Checked before each child so an interrupted thread stops drawing between children.
            if (Thread.currentThread().isInterrupted()){throw new InterruptedRuntimeException();}
            element = mElements.get(i);
            element.draw(canvas);
        }
    }
    public float getWidth()
    {
        return mBounds.width();
    }
    public float getHeight()
    {
        return mBounds.height(); 
    }
    /**
     * Takes the top margin of the first child; an empty child list makes the get call throw
     * IndexOutOfBoundsException.
     */
    public float getMarginTop()
    {
        return mElements.get(0).getMarginTop();
    }
    /**
     * Takes the bottom margin of the last child; like getMarginTop it needs at least one child.
     */
    public float getMarginBottom()
    {
        return mElements.get(mElements.size() - 1).getMarginBottom();
    }
    /**
     * Blocks report no horizontal margins, so inline line breaking never adds extra width for
     * them.
     */
    public float getMarginLeft()
    {
        return 0.0F;
    }
    public float getMarginRight()
    {
        return 0.0F;
    }
    /**
     * Type code 2 marks a block; inline text fragments return 0 and words return 1, which
     * postTextLines uses to recognise words.
     */
    public int getType()
    {
        return 2;
    }
    /**
     * The origin and size setters do nothing for blocks because position and size are derived from
     * the children; use move or layout to reposition a block.
     */
    public void setOriginY(float originY)
    {
    }
    public void setOriginX(float originX)
    {
    }
    public void setHeight(float height)
    {
    }
    public void setWidth(float width)
    {
    }
    public void setMargins(float marginLeft, float marginTop, float marginRight, float marginBottom)
    {
    }
    /**
     * Returns the live rectangle, not a copy; changing it alters this block's recorded bounds.
     */
    public RectF getBounds()
    {
        return mBounds;
    }
    public RenderStyle getRenderStyle()
    {
        return mRenderStyle;
    }
    /**
     * Shifts this block's bounds and recursively every child, keeping parent and child rectangles
     * consistent without a new layout.
     */
    public void move(float dx, float dy)
    {
        mBounds.left += dx;
        mBounds.right += dx;
        mBounds.top += dy;
        mBounds.bottom += dy;
        int size = mElements.size();
        for (int i = 0; i < size; i++)
        {
            mElements.get(i).move(dx, dy);
        }
    }
    /**
     * Builds the element tree from DOM elements: span tags become inline text, and
     * createBlockFromTag turns one element's content into a block of words.
     */
    public static class InlineTextFactory
    {
        public InlineTextFactory()
        {}
        /**
         * Only span, compared case-insensitively, counts as inline; every other tag is rejected.
         */
        public boolean isInlineElement(Element elem)
        {
            if (!elem.getNodeName().toLowerCase().equals("span"))
            {
                return false;
            }
            return true;
        }
        /**
         * Recognises td, table, tr and p, case-insensitively, as block tags.
         */
        public boolean isBlockElement(Element elem)
        {
            String tagname = elem.getNodeName().toLowerCase();
            return tagname.equals("td") || tagname.equals("table") || tagname.equals("tr") || tagname.equals("p");
        }
        /**
         * Returns null for anything other than a span, which createBlockFromTag uses to skip
         * unsupported child elements.
         */
        public InlineElementText createFromTag(LayoutContext ctx, Element elem, RenderStyle inheritedStyle)
        {
            if (!isInlineElement(elem))
            {
                return null;
            }
            // The new style inherits from the parent's style first and then parse reads the
            // element, so whatever parse sets takes precedence over inherited values.
            RenderStyle rs = new RenderStyle(ctx.getGraphics());
            rs.inherit(inheritedStyle);
            rs.parse(elem);
            // All text under the span becomes one fragment with a single style.
            String elemText = XMLHelper.getTextContent(elem);
            return new InlineElementText(ctx, elemText, rs);
        }
        
        /**
         * Converts the direct children of elem into words: text nodes and span children become
         * fragments, fragments are split at single spaces, and consecutive non-space fragments are
         * joined into one word even across span boundaries.
         */
        public BlockElement createBlockFromTag(LayoutContext ctx, Element elem, RenderStyle inheritedStyle)
        {

            if(elem==null)throw new IllegalArgumentException("elem is null");
            List<InlineElementText> blockElements = new ArrayList<InlineElementText>();
            RenderStyle rs = new RenderStyle(ctx.getGraphics());

            rs.inherit(inheritedStyle);
            rs.parse(elem);
            
            // Only text nodes and element nodes are handled; comments and other node types fall
            // through the switch and are ignored.
            NodeList childs = elem.getChildNodes();
            for (int j = 0,size=childs.getLength(); j < size; j++)
            {
                Node cur = childs.item(j);
                switch (cur.getNodeType())
                {
                    case (Node.TEXT_NODE):
                        Text text = (Text) cur;
                        String txt = text.getData();
                        blockElements.add(new InlineElementText(ctx, txt, rs));
                        break;
                    case (Node.ELEMENT_NODE):
                        Element child = (Element) cur;
                        // Non-span child elements return null here and are dropped along with
                        // their content.
                        InlineElementText inline = createFromTag(ctx, child, rs);
                        if (inline != null)
                        {
                            blockElements.add(inline);
                        }
                        break;
                }
            }
                                    
            // Splitting turns, for example, a text node "Hel" followed by a span "lo world" into
            // Hel, lo, a space and world, in document order.
            LinkedList<InlineElementText> splitted = new LinkedList<InlineElementText>();
            for (int j = 0; j < blockElements.size(); j++)
            {
                splitted.addAll(blockElements.get(j).split());
            }
            List<FormatableElement> cur = new ArrayList<FormatableElement>();
            
            // Collects non-space fragments until a space arrives; the Hel, lo, space, world
            // example yields three words: Hello, a space word, and world.
            InlineElementWord word = new InlineElementWord();
            for (Iterator<InlineElementText> it = splitted.iterator(); it.hasNext();)
            {
                InlineElementText span = it.next();
                // A space fragment closes the current word and becomes a word of its own, so
                // postTextLines can later hide it at line edges.
                if (span.isWhitespace())
                {
                    if (!word.isEmpty())
                    {
                        cur.add(word);
                    }
                    word = new InlineElementWord();
                    
                    word.append(span);
                    cur.add(word);
                    word = new InlineElementWord();
                }
                else
                {
                    word.append(span);
                }
            }
            // Flushes the last word, which has no trailing space to close it.
            if (!word.isEmpty())
            {
                cur.add(word);
            }
            // An element with no usable text gets a single-space word, so the block always has a
            // child for getMarginTop, getMarginBottom and the first-child type check.
            if (cur.size() == 0)
            {
                ArrayList<InlineElementText> dummy = new ArrayList<InlineElementText>(0);
                dummy.add(new InlineElementText(ctx, " ", rs));
                cur.add(new InlineElementWord(dummy));
            }
            
            // Gives each word vertical margins totalling 20 percent of its largest font size
            // converted from points to pixels, split evenly; a largest size of 10 gives 2 points,
            // so 1 point each above and below after conversion.
            for(int i=0;i<cur.size();i++){
                float margin = ctx.convert(((InlineElementWord)cur.get(i)).getLargestFontSizeInPT()*0.2f,Unit.POINT,Unit.PIXEL);
                ((InlineElementWord)cur.get(i)).setMargins(0, margin/2, 0, margin/2);
            }
            // The finished block holds only InlineElementWord children, so measure and layout take
            // the inline path for it.
            return new BlockElement(elem, cur, rs);
        }
    }
    /**
     * Supplies what measuring needs: the graphics used to create styles and paints, the canvas
     * rectangle, and unit conversion.
     */
    public interface LayoutContext
    {
        public abstract IGraphics getGraphics();
        public abstract RectF getCanvasRect();
        public abstract float convert(float value, Unit srcUnit, Unit destUnit);
    }
    /**
     * Measures block children in order and stacks them vertically.
     */
    public static class BlockElementLayouter
    {
        public void measure(LayoutContext ctx, List<BlockElement> elements)
        {
            int size = elements.size();
            BlockElement child;
            for (int i = 0; i < size; i++)
            {
                child = elements.get(i);
                child.measure(ctx);

            }
        }
        /**
         * Works on a copy of the rectangle so the caller's layout rectangle is not shifted.
         */
        public void layout(List<BlockElement> elements, RectF layout)
        {
            RectF rnd = new RectF(layout);
            
            int size = elements.size();
            BlockElement child;
            for (int i = 0; i < size; i++)
            {
                child = elements.get(i);
                child.layout(rnd);
                // Moves the area down by the child's height plus both margins, so margins of
                // neighbouring children add rather than overlap; the area keeps its height, only
                // its position changes.
                rnd.offset(0, child.getHeight() + child.getMarginTop() + child.getMarginBottom());
            }
            
        }
    }
    
    
    
    /**
     * Base for positioned inline items: width and height come from measure, originX and originY
     * are the top-left position set by layout, and bounds is kept in step by subclasses.
     */
    public static abstract class InlineElement implements FormatableElement
    {
        protected RectF bounds;
        protected float width;
        protected float height;
        protected float originX;
        protected float originY;
        protected float marginTop;
        protected float marginRight;
        protected float marginBottom;
        protected float marginLeft;
        /**
         * Hidden items are skipped when layout assigns horizontal positions; postTextLines hides
         * whitespace words at line edges and resetLines makes everything visible again.
         */
        protected boolean visible = true;
        public InlineElement()
        {
            bounds = new RectF();
        }
        public float getWidth()
        {
            return width;
        }
        public float getHeight()
        {
            return height;
        }
        public void setHeight(float height)
        {
            this.height = height;
        }
        public void setWidth(float width)
        {
            this.width = width;
        }
        public boolean isVisible()
        {
            return visible;
        }
        public void setVisible(boolean visible)
        {
            this.visible = visible;
        }
        public void setOriginX(float originX)
        {
            this.originX = originX;
        }
        public void setOriginY(float originY)
        {
            this.originY = originY;
        }
        public float getMarginTop()
        {
            return marginTop;
        }
        public float getMarginBottom()
        {
            return marginBottom;
        }
        public float getMarginLeft()
        {
            return marginLeft;
        }
        public float getMarginRight()
        {
            return marginRight;
        }
        public void setMargins(float marginLeft, float marginTop, float marginRight, float marginBottom)
        {
            this.marginTop = marginTop;
            this.marginLeft = marginLeft;
            this.marginRight = marginRight;
            this.marginBottom = marginBottom;
        }
        
        public RectF getBounds()
        {
            return bounds;
        }
        
        /**
         * Grows into in place to the union of both rectangles; enlarge is not changed. For example
         * into 0,0,10,10 and enlarge 5,-2,20,8 give 0,-2,20,10.
         */
        public static void enlargeToContain(RectF into, RectF enlarge)
        {
            if (enlarge.left < into.left)
            {
                into.left = enlarge.left;
            }
            if (enlarge.top < into.top)
            {
                into.top = enlarge.top;
            }
            if (enlarge.right > into.right)
            {
                into.right = enlarge.right;
            }
            if (enlarge.bottom > into.bottom)
            {
                into.bottom = enlarge.bottom;
            }
        }
        /**
         * Shifts bounds and origin by the same amount so both stay consistent without
         * re-measuring.
         */
        public void move(float dx, float dy)
        {
            bounds.left += dx;
            bounds.right += dx;
            bounds.top += dy;
            bounds.bottom += dy;
            originX += dx;
            originY += dy;
        }
        
        
        public abstract void measure(LayoutContext ctx);
        public abstract void draw(ICanvas canvas);
    }
    /**
     * A run of text drawn with one paint; it is the smallest unit measured and drawn.
     */
    public static class InlineElementText extends InlineElement
    {
        protected IPaint paint;
        protected RenderStyle renderStyle;
        protected String text;
        /**
         * Recomputes bounds from origin and measured size, so it must follow every change to
         * either.
         */
        private void updateBounds()
        {
            bounds.set(originX, originY, originX + width, originY + height);
        }
        public String getText()
        {
            return text;
        }
        /**
         * Measures the style and creates its paint at construction; with a null style the paint
         * stays null, so measure yields zero size and draw does nothing.
         */
        public InlineElementText(LayoutContext ctx, String elemText, RenderStyle rs)
        {
            text = elemText;
            renderStyle = rs;
            if (renderStyle != null)
            {
                renderStyle.measure(ctx);
                paint = renderStyle.createPaint(ctx);
            }
        }
        /**
         * Used by split to create fragments that reuse an existing paint and style without
         * measuring the style again.
         */
        private InlineElementText()
        {}
        /**
         * An empty text or missing paint gives zero width and height and leaves the bounds as they
         * were.
         */
        public void measure(LayoutContext ctx)
        {
            if (text == null || text.length() == 0 || paint == null)
            {
                this.width = 0.0F;
                this.height = 0.0F;
                return;
            }
            width = paint.measureText(text);
            // Height is the paint's text size plus this fragment's own vertical margins, so
            // margins set on a fragment count inside its height.
            height = paint.getTextSize() + getMarginBottom() + getMarginTop();
            updateBounds();
        }
        
        /**
         * The origin setters keep the bounds in step, which InlineElementWord relies on when it
         * merges fragment bounds.
         */
        public void setOriginY(float originY)
        {
            super.setOriginY(originY);
            updateBounds();
        }
        public void setOriginX(float originX)
        {
            super.setOriginX(originX);
            updateBounds();
        }
        public void draw(ICanvas canvas)
        {
            if (text == null || paint == null)
            {
                return;
            }
            else
            {
                // Draws with the baseline at the bottom of the box minus the paint's descent, so
                // descenders fit inside the measured height.
                canvas.drawText(text, originX, originY + height - paint.descent(), paint);
                return;
            }
        }
        /**
         * True only for text that is exactly one space character; tabs, newlines and longer runs
         * of spaces do not count.
         */
        public boolean isWhitespace()
        {
            return text != null && text.length() == 1 && text.charAt(0) == ' ';
        }
        /**
         * Splits at each single space into word and space fragments that share this fragment's
         * paint and style. For example "a b" gives a, a space and b, while "a  b" gives a, a
         * space, an empty fragment, a space and b.
         */
        public List<InlineElementText> split()
        {
            List<InlineElementText> words;
            if (text == null || text.length() == 0)
            {
                words = new ArrayList<InlineElementText>(1);
                words.add(this);
                return words;
            }
            // Text without a space is returned as the only element, the same object rather than a
            // copy.
            if (!text.contains(" "))
            {
                words = new ArrayList<InlineElementText>(1);
                words.add(this);
                return words;
            }
            words = new ArrayList<InlineElementText>();
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < text.length(); i++)
            {
                char c = text.charAt(i);
                // Each space first emits the text gathered so far, which may be empty, and then a
                // separate space fragment.
                if (c == ' ')
                {
                    String strWord = buf.toString();
                    buf.setLength(0);
                    InlineElementText word = new InlineElementText();
                    word.text = strWord;
                    word.paint = paint;
                    word.renderStyle = renderStyle;
                    words.add(word);
                    InlineElementText space = new InlineElementText();
                    space.text = " ";
                    space.paint = paint;
                    space.renderStyle = renderStyle;
                    words.add(space);
                }
                else
                {
                    buf.append(c);
                }
            }
            
            // Emits the trailing text after the last space; text ending in a space produces
            // nothing here.
            if (buf.length() > 0)
            {
                String strWord = buf.toString();
                InlineElementText word = new InlineElementText();
                word.text = strWord;
                word.paint = paint;
                word.renderStyle = renderStyle;
                words.add(word);
            }
            return words;
        }
        
        public String toString()
        {
            return (new StringBuilder()).append("InlineElementText [text=").append(text).append(", originX=").append(originX).append(", originY=").append(originY).append(", height=").append(height).append(", width=").append(width).append("]").toString();
        }
        public RenderStyle getRenderStyle()
        {
            return renderStyle;
        }
        public int getType()
        {
            return 0;
        }
    }
    
    /**
     * A word made of text fragments laid side by side, possibly in different styles; it is the
     * unit that line breaking moves as a whole.
     */
    public static class InlineElementWord extends InlineElement
    {
        /**
         * Fragments in left-to-right order; their positions are derived from the word's origin.
         */
        private ArrayList<InlineElementText> textElements;
        /**
         * Returns the largest font size value among the fragments' styles, or 0 for an empty word;
         * every fragment must have a style with a font.
         */
        public float getLargestFontSizeInPT(){
            int size = textElements.size();
            float bestFontsize = 0;
            for (int i = 0; i < size; i++)
            {
                InlineElementText inline = textElements.get(i);
                float fontsize = inline.renderStyle.getFont().getSize().getValue();
                if(bestFontsize<fontsize)bestFontsize=fontsize;
            }
            return bestFontsize;
        }
        public InlineElementWord(ArrayList<InlineElementText> parts)
        {
            textElements = parts;
        }
        public InlineElementWord()
        {
            textElements = new ArrayList<InlineElementText>();
        }
        public void append(InlineElementText itext)
        {
            textElements.add(itext);
        }
        /**
         * Places fragments one after another from the given x, each advanced by the previous
         * fragment's width and horizontal margins, then rebuilds the word bounds.
         */
        public void setOriginX(float originX)
        {
            super.setOriginX(originX);
            for (int i = 0; i < textElements.size(); i++)
            {
                InlineElementText txt = textElements.get(i);
                txt.setOriginX(originX);
                originX += txt.getMarginLeft() + txt.getWidth() + txt.getMarginRight();
            }
            
            updateBounds();
        }
        /**
         * Aligns every fragment to the bottom of the word: a fragment of height 12 in a word of
         * height 16 gets a top 4 below the word's origin.
         */
        public void setOriginY(float originY)
        {
            super.setOriginY(originY);
            for (int i = 0; i < textElements.size(); i++)
            {
                InlineElementText txt = textElements.get(i);
                txt.setOriginY(originY + height - txt.height);
            }
            
            updateBounds();
        }
        /**
         * Width is the sum of fragment widths with horizontal margins; height is the tallest
         * fragment. For fragments of width 10 and 15 and heights 12 and 16, the word is 25 by 16.
         */
        public void measure(LayoutContext ctx)
        {
            float totalWidth = 0.0F;
            float maxHeight = 0.0F;
            int size = textElements.size();
            for (int i = 0; i < size; i++)
            {
                if (Thread.currentThread().isInterrupted()) 
                {
                    throw new InterruptedRuntimeException();
                }
                InlineElementText inline = textElements.get(i);
                inline.measure(ctx);
                if (maxHeight < inline.getHeight())
                {
                    maxHeight = inline.getHeight();
                }
                totalWidth += inline.getMarginLeft() + inline.getWidth() + inline.getMarginRight();
            }
            
            width = totalWidth;
            height = maxHeight;
            updateBounds();
        }
        public void draw(ICanvas canvas)
        {
            int size = textElements.size();
            for (int i = 0; i < size; i++)
            {
                if (Thread.currentThread().isInterrupted()) 
                {
                    throw new InterruptedRuntimeException();
                }
                InlineElementText inline = textElements.get(i);
                inline.draw(canvas);
            }
        }
        /**
         * Bounds are the union of the fragments' bounds, so they are only meaningful once the
         * fragments have been positioned.
         */
        private void updateBounds()
        {
            InlineElementText inline;
            int size = textElements.size();
            if (size == 0)
            {
                bounds.setEmpty();
            }
            else
            {
                bounds.set(textElements.get(0).getBounds());
            }
            for (int i = 1; i < size; i++)
            {
                inline = textElements.get(i);
                enlargeToContain(bounds, inline.getBounds());
            }
        }
        public boolean isEmpty()
        {
            return textElements.size() == 0;
        }
        /**
         * Matches the single-space words that createBlockFromTag makes for each space fragment.
         */
        public boolean isWhiteSpace()
        {
            return textElements.size() == 1 && textElements.get(0).isWhitespace();
        }
        /**
         * Concatenates fragment texts in order, without separators.
         */
        public String toString()
        {
            InlineElementText inline;
            String text = "";
            for (Iterator<InlineElementText> it = textElements.iterator(); it.hasNext(); text = (new StringBuilder()).append(text).append(inline.text).toString())
            {
                inline = it.next();
            }
            
            return text;
        }
        public List<InlineElementText> getTextFragments()
        {
            return textElements;
        }
        /**
         * Moves the word and each fragment, keeping the fragment positions relative to the word.
         */
        public void move(float dx, float dy)
        {
            super.move(dx, dy);
            int size = textElements.size();
            for (int i = 0; i < size; i++)
            {
                InlineElementText iet = textElements.get(i);
                iet.move(dx, dy);
            }
            
        }
        /**
         * Words have no style of their own; each fragment carries its own.
         */
        public RenderStyle getRenderStyle()
        {
            return null;
        }
        /**
         * Type 1 identifies words; postTextLines checks it before casting to InlineElementWord.
         */
        public int getType()
        {
            return 1;
        }

    }
    
    /**
     * Wraps measured inline elements into lines and positions them: a horizontal pass builds lines
     * and sets x, then a vertical pass sets y.
     */
    public static class InlineElementLayouter
    {
        /**
         * Alignment modes combining a vertical and a horizontal choice; LEFT, CENTER and RIGHT
         * centre the text vertically, and JUSTIFY stacks from the top.
         */
        public static enum Mode
        {
            TOP_LEFT,TOP,TOP_RIGHT,JUSTIFY,LEFT,CENTER,RIGHT,BOTTOM_LEFT,BOTTOM,BOTTOM_RIGHT
        }
        public InlineElementLayouter()
        {}
        public void measure(LayoutContext ctx, List<InlineElement> elements)
        {
            int size = elements.size();
            InlineElement inline;
            for (int i = 0; i < size; i++)
            {
                if (Thread.currentThread().isInterrupted()) 
                {
                    throw new InterruptedRuntimeException();
                }
                inline = elements.get(i);
                inline.measure(ctx);
                
            }
            
        }
        /**
         * Expects the elements to be measured already, since line breaking uses their widths and
         * heights.
         */
        public void layout(List<InlineElement> elements, RectF layout, Mode mode)
        {
            // Makes every element visible again, because an earlier layout at a different width
            // may have hidden other words at line edges.
            resetLines(elements);
            switch (mode)
            {
                case TOP_LEFT:
                    alignTopToBottom(alignLeftHorizontal(elements, layout), layout);
                    break;
                case TOP:
                    alignTopToBottom(alignCenterHorizintal(elements, layout), layout);
                    break;
                case TOP_RIGHT:
                    alignTopToBottom(alignRightHorizontal(elements, layout), layout);
                    break;
                case LEFT:
                    alignCenterVertical(alignLeftHorizontal(elements, layout), layout);
                    break;
                case CENTER:
                    alignCenterVertical(alignCenterHorizintal(elements, layout), layout);
                    break;
                case RIGHT:
                    alignCenterVertical(alignRightHorizontal(elements, layout), layout);
                    break;
                case BOTTOM_LEFT:
                    alignBottomToTop(alignLeftHorizontal(elements, layout), layout);
                    break;
                case BOTTOM:
                    alignBottomToTop(alignCenterHorizintal(elements, layout), layout);
                    break;
                case BOTTOM_RIGHT:
                    alignBottomToTop(alignRightHorizontal(elements, layout), layout);
                    break;
                case JUSTIFY:
                    alignTopToBottom(alignJustify(elements, layout), layout);
                    break;
                default:
                    break;
            }
        }
        /**
         * Greedy line breaking: an element joins the current line while the running width fits
         * within layout.right. For example with left 0, right 100 and widths 40, 50 and 30, the
         * third element starts a second line at 30.
         */
        private ArrayList<ArrayList<InlineElement>> createLines(List<InlineElement> elements, RectF layout)
        {
            int size = elements.size();
            float maxX = layout.right;
            float curX = layout.left;
            ArrayList<ArrayList<InlineElement>> lines = new ArrayList<ArrayList<InlineElement>>();
            ArrayList<InlineElement> line = new ArrayList<InlineElement>();
            float marginX;
            for (int i = 0; i < size; i++)
            {
                if (Thread.currentThread().isInterrupted()) 
                {
                    throw new InterruptedRuntimeException();
                }
                InlineElement inline = elements.get(i);
                marginX = inline.getMarginLeft() + inline.getWidth() + inline.getMarginRight();
                curX += marginX;
                // An element exactly reaching the right edge still fits because the comparison is
                // inclusive.
                if (curX <= maxX)
                {
                    line.add(inline);
                }
                else
                {
                    // The new line starts with the overflowing element, so an element wider than
                    // the area still gets a line of its own.
                    lines.add(line);
                    line = new ArrayList<InlineElement>();
                    line.add(inline);
                    curX = layout.left + marginX;
                }
            }
            
            // The last line is always added, so an empty element list yields one empty line.
            lines.add(line);
            return lines;
        }
        /**
         * Hidden whitespace words still occupy the width counted by createLines but take no space
         * in the horizontal passes.
         */
        private void postTextLines(ArrayList<ArrayList<InlineElement>> textlines)
        {
            for (int i = 0; i < textlines.size(); i++)
            {
                ArrayList<InlineElement> list = textlines.get(i);
                int end = list.size() - 1;
                for (int j = 0; j < list.size(); j++)
                {
                    InlineElement inline = list.get(j);
                    // hide whitespace words at the start and end of a line
                    if ((j == end || j == 0) && inline.getType() == 1)
                    {
                        InlineElementWord word = (InlineElementWord) inline;
                        if (word.isWhiteSpace())
                        {
                            word.setVisible(false);
                        }
                    }
                }
                
            }
            
        }
        private void resetLines(List<InlineElement> elements)
        {
            int size = elements.size();
            InlineElement inline;
            for (int i = 0; i < size; i++)
            {
                inline = elements.get(i);
                inline.setVisible(true);
            }
        }
        /**
         * Stacks lines downward from layout.top; each line is as tall as its tallest element,
         * margins included.
         */
        private void alignTopToBottom(ArrayList<ArrayList<InlineElement>> lines, RectF layout)
        {
            float curY = layout.top;
            for (int i = 0; i < lines.size(); i++)
            {
                if (Thread.currentThread().isInterrupted()) 
                {
                    throw new InterruptedRuntimeException();
                }
                ArrayList<InlineElement> line = lines.get(i);
                float maxHeight = 0.0F;
                for (int j = 0; j < line.size(); j++)
                {
                    InlineElement inline = line.get(j);
                    float curHeight = inline.getMarginTop() + inline.getHeight() + inline.getMarginBottom();
                    if (maxHeight < curHeight)
                    {
                        maxHeight = curHeight;
                    }
                }
                
                for (int j = 0; j < line.size(); j++)
                {
                    InlineElement inline = line.get(j);
                    inline.setOriginY(curY + maxHeight - (inline.getMarginTop() + inline.getHeight() + inline.getMarginBottom()));
                }
                
                curY += maxHeight;
            }
            
        }
        /**
         * Stacks lines upward from layout.bottom, starting with the last line.
         */
        private void alignBottomToTop(ArrayList<ArrayList<InlineElement>> lines, RectF layout)
        {
            float curY = layout.bottom;
            for (int i = lines.size() - 1; i >= 0; i--)
            {
                if (Thread.currentThread().isInterrupted()) 
                {
                    throw new InterruptedRuntimeException();
                }
                ArrayList<InlineElement> line = lines.get(i);
                float maxHeight = 0.0F;
                for (int j = 0; j < line.size(); j++)
                {
                    InlineElement inline = line.get(j);
                    float curHeight = inline.getMarginTop() + inline.getHeight() + inline.getMarginBottom();
                    if (maxHeight < curHeight)
                    {
                        maxHeight = curHeight;
                    }
                }
                
                for (int j = 0; j < line.size(); j++)
                {
                    InlineElement inline = line.get(j);
                    // Sets each element so its bottom, margins included, rests on curY, the bottom
                    // of the current line.
                    inline.setOriginY(curY - (inline.getMarginTop() + inline.getHeight() + inline.getMarginBottom()));
                }
                
                curY -= maxHeight;
            }
            
        }
        /**
         * First sums the line heights, then stacks the lines top-down from an offset that centres
         * that total inside the layout height.
         */
        private void alignCenterVertical(ArrayList<ArrayList<InlineElement>> lines, RectF layout)
        {
            float maxY = layout.height();
            int sumY = 0;
            for (int i = 0; i < lines.size(); i++)
            {
                ArrayList<InlineElement> line = lines.get(i);
                float maxHeight = 0.0F;
                for (int j = 0; j < line.size(); j++)
                {
                    InlineElement inline = line.get(j);
                    float curHeight = inline.getMarginTop() + inline.getHeight() + inline.getMarginBottom();
                    if (maxHeight < curHeight)
                    {
                        maxHeight = curHeight;
                    }
                }
                
                sumY += maxHeight;
            }
            
            float curY = layout.top + (maxY - sumY) / 2.0F;
            for (int i = 0; i < lines.size(); i++)
            {
                if (Thread.currentThread().isInterrupted()) 
                {
                    throw new InterruptedRuntimeException();
                }
                ArrayList<InlineElement> line = lines.get(i);
                float maxHeight = 0.0F;
                for (int j = 0; j < line.size(); j++)
                {
                    InlineElement inline = line.get(j);
                    float curHeight = inline.getMarginTop() + inline.getHeight() + inline.getMarginBottom();
                    if (maxHeight < curHeight)
                    {
                        maxHeight = curHeight;
                    }
                }
                
                for (int j = 0; j < line.size(); j++)
                {
                    InlineElement inline = line.get(j);
                    inline.setOriginY(curY + maxHeight - (inline.getMarginTop() + inline.getHeight() + inline.getMarginBottom()));
                }
                
                curY += maxHeight;
            }
            
        }
        /**
         * Places visible elements of each line left to right from layout.left, each at its left
         * margin.
         */
        private ArrayList<ArrayList<InlineElement>> alignLeftHorizontal(List<InlineElement> elements, RectF layout)
        {
            
            ArrayList<ArrayList<InlineElement>> lines = createLines(elements, layout);
            postTextLines(lines);
            for (int i = 0; i < lines.size(); i++)
            {
                if (Thread.currentThread().isInterrupted()) 
                {
                    throw new InterruptedRuntimeException();
                }
                float curX = layout.left;
                ArrayList<InlineElement> line = lines.get(i);
                for (int j = 0; j < line.size(); j++)
                {
                    InlineElement inline = line.get(j);
                    if (inline.isVisible())
                    {
                        inline.setOriginX(curX + inline.getMarginLeft());
                        curX += inline.getMarginLeft() + inline.getWidth() + inline.getMarginRight();
                    }
                }
            }
            
            return lines;
        }
        /**
         * Places visible elements of each line right to left from layout.right. For example with
         * right 100 and widths 30 then 20, the last element starts at 80 and the first at 50.
         */
        private ArrayList<ArrayList<InlineElement>> alignRightHorizontal(List<InlineElement> elements, RectF layout)
        {
            ArrayList<ArrayList<InlineElement>> lines = createLines(elements, layout);
            postTextLines(lines);
            for (int i = 0; i < lines.size(); i++)
            {
                if (Thread.currentThread().isInterrupted()) 
                {
                    throw new InterruptedRuntimeException();
                }
                float curX = layout.right;
                ArrayList<InlineElement> line = lines.get(i);
                for (int j = line.size() - 1; j >= 0; j--)
                {
                    InlineElement inline = line.get(j);
                    if (inline.isVisible())
                    {
                        inline.setOriginX(curX - inline.getMarginRight() - inline.getWidth());
                        curX -= inline.getMarginLeft() + inline.getWidth() + inline.getMarginRight();
                    }
                }
            }
            
            return lines;
        }
        /**
         * Spreads each line across the full width by sharing the leftover space equally between
         * the gaps of its visible elements.
         */
        private ArrayList<ArrayList<InlineElement>> alignJustify(List<InlineElement> elements, RectF layout)
        {
            float lineWidth = layout.width();
            ArrayList<ArrayList<InlineElement>> lines = createLines(elements, layout);
            postTextLines(lines);
            for (int i = 0; i < lines.size(); i++)
            {
                if (Thread.currentThread().isInterrupted()) 
                {
                    throw new InterruptedRuntimeException();
                }
                ArrayList<InlineElement> line = lines.get(i);
                float blockWidth = 0.0F;
                // Counts hidden elements on the line so they are left out of the gap count.
                int elementCountWithoutFirstAndLastWidthZeroVisibility = 0;
                for (int j = 0; j < line.size(); j++)
                {
                    InlineElement inline = line.get(j);
                    if (!inline.isVisible())
                    {
                        elementCountWithoutFirstAndLastWidthZeroVisibility++;
                    }
                    else
                    {
                        blockWidth += inline.getMarginLeft() + inline.getWidth() + inline.getMarginRight();
                    }
                }
                
                // For example a width of 200 with visible content of 140 leaves 60; five elements
                // with one hidden give 3 gaps of 20.
                float gap = lineWidth - blockWidth;
                float gapCount = line.size() - 1 - elementCountWithoutFirstAndLastWidthZeroVisibility;
                // With no gap, as on a line with one visible element, the gap is only added after
                // the last element and does not move anything.
                if (gapCount > 0.0F)
                {
                    gap /= gapCount;
                }
                float curX = layout.left;
                for (int j = 0; j < line.size(); j++)
                {
                    InlineElement inline = line.get(j);
                    if (inline.isVisible())
                    {
                        inline.setOriginX(curX + inline.getMarginLeft());
                        curX += inline.getMarginLeft() + inline.getWidth() + inline.getMarginRight() + gap;
                    }
                }
            }
            
            return lines;
        }
        /**
         * Centres each line by starting at half its free space; for example width 100 with content
         * 60 starts at layout.left plus 20.
         */
        private ArrayList<ArrayList<InlineElement>> alignCenterHorizintal(List<InlineElement> elements, RectF layout)
        {
            float lineWidth = layout.width();
            ArrayList<ArrayList<InlineElement>> lines = createLines(elements, layout);
            postTextLines(lines);
            for (int i = 0; i < lines.size(); i++)
            {
                if (Thread.currentThread().isInterrupted()) 
                {
                    throw new InterruptedRuntimeException();
                }
                ArrayList<InlineElement> line = lines.get(i);
                float blockWidth = 0.0F;
                for (int j = 0; j < line.size(); j++)
                {
                    InlineElement inline = line.get(j);
                    if (inline.isVisible())
                    {
                        blockWidth += inline.getMarginLeft() + inline.getWidth() + inline.getMarginRight();
                    }
                }
                
                float freeSpace = lineWidth - blockWidth;
                float curX = layout.left + freeSpace / 2.0F;
                for (int j = 0; j < line.size(); j++)
                {
                    InlineElement inline = line.get(j);
                    if (inline.isVisible())
                    {
                        inline.setOriginX(curX + inline.getMarginLeft());
                        curX += inline.getMarginLeft() + inline.getWidth() + inline.getMarginRight();
                    }
                }
            }
            
            return lines;
        }
        
    }
}

/*
 * Last-in, first-out stack of OGDL nodes whose top is the end of the backing list. Peek and Pop
 * return null when the stack is empty, and S and Nodes hand out the live list.
 */
package co.ellazo.junkyard;

public class OGDLStack {
    private OGDLNodeList S;

    public OGDLNodeList S(){OGDLNodeList result = S;return result;}
    public OGDLNodeList Nodes(){return S;}
    public void setS(OGDLNodeList v){S=v;}

    public void Empty(){S = new OGDLNodeList();}

    public OGDLStack() {
        super();

        Empty();
    }

    public OGDLNode Peek() {OGDLNode result = null;if (S.size()>0) result = S.get(S.size()-1);return result;}
    public OGDLNode Pop() {OGDLNode result = null;if (S.size()>0) result = S.remove(S.size()-1);return result;}
    public void Push(OGDLNode value){S.add(value);}
}

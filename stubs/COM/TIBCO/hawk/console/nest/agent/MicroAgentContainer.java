// Stand-in for the Hawk agent's micro-agent container (the host's MicroAgentServer that the agent
// hands to RemoteAccessServer; not here): the agent's Self micro-agent (describe) and two instances
// of a Math micro-agent whose methods compute their answers from their arguments; a subscription
// invokes its method at its interval and hands the data to its handler.
package COM.TIBCO.hawk.console.nest.agent;

import COM.TIBCO.hawk.talon.Agent;
import COM.TIBCO.hawk.talon.CompositeData;
import COM.TIBCO.hawk.talon.CompositeDataDescriptor;
import COM.TIBCO.hawk.talon.DataDescriptor;
import COM.TIBCO.hawk.talon.DataElement;
import COM.TIBCO.hawk.talon.MethodDescriptor;
import COM.TIBCO.hawk.talon.MethodInvocation;
import COM.TIBCO.hawk.talon.MethodSubscription;
import COM.TIBCO.hawk.talon.MicroAgentData;
import COM.TIBCO.hawk.talon.MicroAgentDescriptor;
import COM.TIBCO.hawk.talon.MicroAgentException;
import COM.TIBCO.hawk.talon.MicroAgentID;
import COM.TIBCO.hawk.talon.MicroAgentServer;
import COM.TIBCO.hawk.talon.Subscription;
import COM.TIBCO.hawk.talon.SubscriptionHandler;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * In this stub the micro-agents are a fixed three made in the constructor (Self instance 0 and
 * Math instances 0 and 1), looked up by exact name and instance. describe and invoke answer only
 * Self's describe and Math's add and divide. subscribe calls invoke on a daemon Timer at the
 * subscription's interval, starting at once, and hands each result or MicroAgentException to the
 * handler until cancel stops the timer.
 */
public class MicroAgentContainer implements MicroAgentServer
{
    static final String SELF = "COM.TIBCO.hawk.microagent.Self";
    static final String MATH = "COM.TIBCO.hawk.example.Math";

    private Vector _ids = new Vector();

    private static DataDescriptor number(String name)
    {
        return new DataDescriptor(name, Integer.class, name);
    }

    private static MethodDescriptor mathMethod(String name, String result)
    {
        return new MethodDescriptor(name, "a " + name + " b", MethodDescriptor.IMPACT_INFO,
            new DataDescriptor[] { number("a"), number("b") },
            new CompositeDataDescriptor("result", name + " of a and b", new DataDescriptor[] { number(result) }));
    }

    private MicroAgentID find(MicroAgentID id) throws MicroAgentException
    {
        for (int i = 0; i < _ids.size(); i++)
        {
            MicroAgentID mid = (MicroAgentID) _ids.elementAt(i);
            if (mid.getName().equals(id.getName()) && mid.getInstance().equals(id.getInstance()))
                return mid;
        }
        throw new MicroAgentException("No microagent " + id.getName() + ":" + id.getInstance());
    }

    private static int arg(MethodInvocation mi, String name) throws MicroAgentException
    {
        DataElement[] args = mi.getArguments();
        for (int i = 0; i < args.length; i++)
            if (args[i].getName().equals(name) && args[i].getValue() instanceof Integer)
                return ((Integer) args[i].getValue()).intValue();
        throw new MicroAgentException("Missing Integer argument " + name);
    }

    public MicroAgentID[] getMicroAgentIDs(String expression)
    {
        Pattern p = Pattern.compile(expression == null ? "" : expression);
        Vector found = new Vector();
        for (int i = 0; i < _ids.size(); i++)
        {
            MicroAgentID mid = (MicroAgentID) _ids.elementAt(i);
            if (p.matcher(mid.getName()).find() || p.matcher(mid.getDisplayName()).find())
                found.addElement(mid);
        }
        MicroAgentID[] ids = new MicroAgentID[found.size()];
        found.copyInto(ids);
        return ids;
    }

    public MicroAgentDescriptor describe(MicroAgentID id) throws MicroAgentException
    {
        id = find(id);
        if (id.getName().equals(SELF))
            return new MicroAgentDescriptor(SELF, "Self", "the agent", new MethodDescriptor[] {
                new MethodDescriptor("describe", "describes a microagent", MethodDescriptor.IMPACT_INFO,
                    new DataDescriptor[] { new DataDescriptor("Name", String.class, "name"),
                                           new DataDescriptor("Instance", String.class, "instance") }, null) });
        return new MicroAgentDescriptor(MATH, "Math", "arithmetic", new MethodDescriptor[] {
            mathMethod("add", "sum"), mathMethod("divide", "quotient") });
    }

    public MicroAgentData invoke(MicroAgentID id, MethodInvocation mi) throws MicroAgentException
    {
        id = find(id);
        String method = mi.getMethodName();
        Object data;
        if (id.getName().equals(SELF) && method.equals("describe"))
        {
            DataElement[] args = mi.getArguments();
            data = describe(new MicroAgentID((String) args[0].getValue(), null, (String) args[1].getValue(), 0, false, null));
        }
        else if (id.getName().equals(MATH) && method.equals("add"))
            data = new CompositeData(new DataElement[] { new DataElement("sum", new Integer(arg(mi, "a") + arg(mi, "b"))) });
        else if (id.getName().equals(MATH) && method.equals("divide"))
        {
            int b = arg(mi, "b");
            if (b == 0)
                throw new MicroAgentException("divide: division by zero");
            data = new CompositeData(new DataElement[] { new DataElement("quotient", new Integer(arg(mi, "a") / b)) });
        }
        else
            throw new MicroAgentException("No method " + method + " on " + id.getName());
        return new MicroAgentData(id, data);
    }

    public Subscription subscribe(final MicroAgentID id, final MethodSubscription ms,
                                  final SubscriptionHandler handler, Object closure) throws MicroAgentException
    {
        find(id);
        final Timer timer = new Timer("subscription " + ms, true);
        final Subscription sub = new Subscription()
        {
            public void cancel()
            {
                timer.cancel();
            }
        };
        timer.scheduleAtFixedRate(new TimerTask()
        {
            public void run()
            {
                try
                {
                    handler.onData(sub, invoke(id, ms));
                }
                catch (MicroAgentException e)
                {
                    handler.onError(sub, e);
                }
            }
        }, 0, ms.getInterval());
        return sub;
    }

    MicroAgentContainer(Agent agent)
    {
        _ids.addElement(new MicroAgentID(SELF, "Self", "0", SELF.hashCode(), true, agent));
        _ids.addElement(new MicroAgentID(MATH, "Math", "0", MATH.hashCode(), false, agent));
        _ids.addElement(new MicroAgentID(MATH, "Math", "1", MATH.hashCode(), false, agent));
    }
}

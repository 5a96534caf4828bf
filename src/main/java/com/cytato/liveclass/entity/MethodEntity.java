/*
 * Stores a method name and an ordered argument list, then invokes that method on a given object by
 * reflection. Callers set the name and add arguments in parameter order before calling call;
 * getmData returns the live list itself, so changes made through it also reach call.
 */
package com.cytato.liveclass.entity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MethodEntity {
    private String mName;
    private ArrayList<Object> mData;

    public MethodEntity() {
        mData = new ArrayList<>();
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public ArrayList<Object> getmData() {
        return mData;
    }

    public void addData(Object data) {
        mData.add(data);
    }

    public void call(Object obj) {
        try {
            // pick the public method whose name and parameter count match the collected data
            Method method = null;
            for (Method candidate : obj.getClass().getMethods()) {
                // getMethods includes inherited public methods in no fixed order, so when
                // overloads share this arity, whichever comes first wins.
                if (candidate.getName().equals(mName) && candidate.getParameterTypes().length == mData.size()) {
                    method = candidate;
                    break;
                }
            }
            if (method == null)
                throw new NoSuchMethodException(mName);
            // Up to three arguments are passed; a longer list finds a method but invokes nothing.
            if (mData.size() == 0)
                method.invoke(obj);
            else if (mData.size() == 1)
                method.invoke(obj, mData.get(0));
            else if (mData.size() == 2)
                method.invoke(obj, mData.get(0), mData.get(1));
            else if (mData.size() == 3)
                method.invoke(obj, mData.get(0), mData.get(1), mData.get(2));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}

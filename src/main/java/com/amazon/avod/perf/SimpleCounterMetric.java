package com.amazon.avod.perf;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * A counter metric with a fixed increment value.
 */
public class SimpleCounterMetric implements CounterMetric
{
   /**
    * The name of the counter.
    */
   private final String mCounterMetricName;
   /**
    * The type of the metric.
    */
   private final ImmutableList<String> mTypeList;
   /**
    * The value of the increment.
    */
   private final long mIncrementValue;
   
   /**
    * The type list used when a constructor is not given one.
    */
   public static final ImmutableList<String> DEFAULT_TYPE_LIST = ImmutableList.of("Counter");
   
   /**
    * Constructor
    * 
    * @param counterMetricName
    *           The name of the activity.
    */
   public SimpleCounterMetric(@Nonnull final String counterMetricName)
   {
      this(counterMetricName, DEFAULT_TYPE_LIST);
   }
   
   /**
    * Constructor with a default increment value of 1.
    * 
    * @param counterMetricName
    *           The name of the activity.
    * @param typeList
    *           The type of the metric.
    */
   public SimpleCounterMetric(@Nonnull final String counterMetricName, @Nonnull final ImmutableList<String> typeList)
   {
      // Without an explicit increment, the counter adds 1.
      this(counterMetricName, typeList, 1);
   }
   
   /**
    * Uses the default "Counter" type with a custom increment.
    */
   public SimpleCounterMetric(@Nonnull final String counterMetricName, final long incrementValue)
   {
      this(counterMetricName, DEFAULT_TYPE_LIST, incrementValue);
   }
   
   /**
    * Constructor
    * 
    * @param counterMetricName
    *           The name of the activity.
    * @param typeList
    *           The type of the metric.
    * @param incrementValue
    *           The value of the increment.
    */
   public SimpleCounterMetric(@Nonnull final String counterMetricName, @Nonnull final ImmutableList<String> typeList, final long incrementValue)
   {
      mCounterMetricName = Preconditions.checkNotNull(counterMetricName, "counterName");
      mTypeList = Preconditions.checkNotNull(typeList, "typeList");
      // The increment is kept exactly as passed in.
      mIncrementValue = incrementValue;
   }
   
   /**
    * Get the name of the counter.
    */
   @Override
   public String getName()
   {
      return mCounterMetricName;
   }
   
   /**
    * Get the type of the metric.
    */
	@Override
	public ImmutableList<String> getTypeList() {
		return mTypeList;
	}

   /**
    * Get the value of the increment.
    */
   @Override
   @Nonnegative
   public long getIncrementValue()
   {
       return mIncrementValue;
   }
   
   @Override
   public String toString()
   {
	   // Prints the increment, not a running total.
	   return String.format("Metric[name=%s, type=%s, val=%s]", mCounterMetricName, mTypeList, mIncrementValue);
   }
}

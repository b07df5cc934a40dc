package kd.imc.bdm.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 属性映射注解：对应的动态对象字段及元素类型
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BeanFieldAnnotation {

    /** 对应的动态对象字段 */
    String dynamicFiled() default "";

    /** 集合元素类型 */
    Class<?> classType() default Object.class;
}

package kd.imc.bdm.lqpt.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * lqpt能力注解：请求类上标注能力编码、接口编码，响应类上标注数据字段
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LqAbilityAnnotation {

    /** 能力编码 */
    String ability() default "";

    /** 接口编码 */
    String service() default "";

    /** 能力服务类名，空时使用默认能力服务 */
    String className() default "";

    /** 响应类名，空时由请求类名推导 */
    String response() default "";

    /** 响应数据所在字段，空时取整个数据 */
    String dataField() default "";
}
